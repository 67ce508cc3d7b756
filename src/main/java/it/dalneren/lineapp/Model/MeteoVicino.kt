/*
 * A data class, so equality and copy cover all six fields; only the two directions are Float.
 */
package it.dalneren.lineapp.Model

data class MeteoVicino(
    var giorno: String,
    var altezza_onda: String,
    var direzione_onda: Float,
    var periodo: String,
    var velocita_vento: String,
    var direzione_vento: Float
) {

}
