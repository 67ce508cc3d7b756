/*
 * esito defaults to "0", so callers can skip it only by passing reason and id by name.
 */
package it.dalneren.lineapp.Model

class EsitoAddScuola(
    var esito: String="0",
    var reason:String,
    var id:String

)
