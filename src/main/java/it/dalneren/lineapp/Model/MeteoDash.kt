/*
 * Plain holder pairing a giorno with min/max surfable wave values and surfability, all as strings.
 */
package it.dalneren.lineapp.Model

class MeteoDash(
    var giorno: String,
    var onda_surfabile_min: String,
    var onda_surfabile_max: String,
    var surfability: String
) {
}
