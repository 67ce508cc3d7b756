/*
 * Holds Spot results nested as a read-only list of Spot lists.
 */
package it.dalneren.lineapp.Model

class RisultatiRicercaMappa(val spots: List<List<Spot>>)
