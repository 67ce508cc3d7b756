/*
 * Unlike Esito and EsitoAddScuola, esito here is an Int with no default.
 */
package it.dalneren.lineapp.Model

class EsitoAddSpot (
    var esito:Int,
    var id:String
    )
