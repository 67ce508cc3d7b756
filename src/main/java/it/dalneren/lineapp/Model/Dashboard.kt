/*
 * Bundles an Int esito with Profilo, Generale, ScuolaDash, three lists and a String token, all
 * reassignable.
 */
package it.dalneren.lineapp.Model

class Dashboard (
    var esito: Int,
    var profilo: Profilo,
    var spot: List<SpotDash>,
    var generale: Generale,
    var meteo_vicino: List<MeteoVicino>,
    var attivita: List<Attivita>,
    var scuola: ScuolaDash,
    var external_token: String)
