/*
 * Pairs a spot's name with its id; equality compares both.
 */
package it.dalneren.lineapp.Model

data class SpotSetting(
    var nome_spot : String,
    var id_spot : String
) {
}
