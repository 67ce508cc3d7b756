/*
 * Wraps one read-only Scuola under dati, with no esito field.
 */
package it.dalneren.lineapp.Model

class DettaglioScuola (
    val dati: Scuola
)
