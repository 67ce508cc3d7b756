/*
 * Four constants with no fields or methods attached.
 */
package it.dalneren.lineapp.Fragments

enum class TipoAdd {
    ANNULLA, POST, SEGNALAZIONE, PREVISIONE
}
