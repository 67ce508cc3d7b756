/*
 * Carries a String esito and two Spot lists; only dati is reassignable.
 */
package it.dalneren.lineapp.Model

class Dati(
    val esito: String,
    var dati: List<Spot>,
    val spots: List<Spot>
)
