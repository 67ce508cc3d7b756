/*
 * Groups three read-only lists, of Scuola, Spot and Utente, behind immutable references.
 */
package it.dalneren.lineapp.Model

class Preferiti (
        val scuole: List<Scuola>,
        val spot: List<Spot>,
        val utenti: List<Utente>
)
