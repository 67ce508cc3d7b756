/*
 * Pairs an esito string with a list of Attivita items; both can be reassigned.
 */
package it.dalneren.lineapp.Model

class MoreAttivita(
    var esito: String,
    var attivita: List<Attivita>
) {
}
