/*
 * Carries mutable esito and header strings beside a read-only list of Spot results.
 */
package it.dalneren.lineapp.Model

class RisultatiRicerca(var esito: String, var header: String, val spots: List<Spot>)
