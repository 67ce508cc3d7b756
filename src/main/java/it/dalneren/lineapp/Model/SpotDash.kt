/*
 * Pairs a spot's id and name with its MeteoDash entries.
 */
package it.dalneren.lineapp.Model

public class SpotDash (
    var id:String,
    var nome:String,
    var meteo:List<MeteoDash>
    )
