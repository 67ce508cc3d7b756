/*
 * Wraps a list of Segnalazione in one mutable property, with no logic.
 */
package it.dalneren.lineapp.Model

class Segnalazioni(
    var segnalazioni:List<Segnalazione>
    )
