/*
 * Wraps one Spot in dati, a var, so it can be reassigned.
 */
package it.dalneren.lineapp.Model

class RicercaSpot(var dati: Spot)
