/*
 * Holds esito, a nullable Int defaulting to null, plus reason and a PrevisioniGiornaliere list.
 */
package it.dalneren.lineapp.Model

data class Meteo (

    var esito:Int?=null,
    var reason:String,
    val meteo: List<PrevisioniGiornaliere>

    )
