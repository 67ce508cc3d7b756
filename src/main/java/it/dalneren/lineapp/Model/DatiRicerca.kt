/*
 * Read-only; spots nests lists of Spot while mappa is flat, beside an Int zoom and two Double
 * center values.
 */
package it.dalneren.lineapp.Model

class DatiRicerca(
    val sections: List<String>,
    val locale: List<String>,
    val spots: List<List<Spot>>,
    val zoom: Int,
    val  latitudine_center  :Double,
    val longitudine_center :Double,
    val esito: String,
    val mappa: List<Spot>
)
