/*
 * Read-only pair of a String esito and a String reason.
 */
package it.dalneren.lineapp.Model

class Esito (
    val  esito: String,
    val  reason: String)
