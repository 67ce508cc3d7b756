/*
 * Wraps one read-only Spot under dati, with no esito field.
 */
package it.dalneren.lineapp.Model

class DettaglioSpot(
    val  dati : Spot
)
