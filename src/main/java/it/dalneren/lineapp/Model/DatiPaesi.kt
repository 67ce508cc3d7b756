/*
 * Read-only pair of a String esito and a list of Paese.
 */
package it.dalneren.lineapp.Model

class DatiPaesi
    (
    val esito: String,
    val dati: List<Paese>
)
