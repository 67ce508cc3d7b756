/*
 * Immutable record holding two Int fields and eleven String fields, with data-class equality,
 * hashing and copy built from all of them.
 */
package it.dalneren.lineapp.Model

data class Fascia(
    val fascia: Int,
    val temperatura: String,
    val vento_speed: String,
    val vento_dir: String,
    val mareggiata_altezza_m: String,
    val mareggiata_direzione: String,
    val mareggiata_periodo: String,
    val temp_acqua: String,
    val weather_code: String,
    val surfabile_min: String,
    val surfabile_max: String,
    val giudizio: Int,
    val gust: String

)
