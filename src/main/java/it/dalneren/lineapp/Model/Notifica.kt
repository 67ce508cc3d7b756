/*
 * Holds six mutable String fields, with no behaviour, validation or value equality.
 */
package it.dalneren.lineapp.Model

class Notifica (
        var onda_surfabile: String,
        var surfability: String,
        var vento_speed: String,
        var vento_dir: String,
        var swell_dir: String,
        var status: String
)
