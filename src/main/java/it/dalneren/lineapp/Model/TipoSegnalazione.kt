/*
 * A closed set of two constants, with ordinals in declaration order.
 */
package it.dalneren.lineapp.Model

enum class TipoSegnalazione {

    SEGNALAZIONE,
    BACHECA
}
