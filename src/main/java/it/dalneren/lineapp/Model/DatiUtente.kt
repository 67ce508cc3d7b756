/*
 * Read-only esito and dati_utente sit beside reassignable fields; all of them, even those named
 * scadenza_ or versione_, are plain Strings rather than numbers.
 */
package it.dalneren.lineapp.Model

class DatiUtente (
    val esito                 :String,
    val dati_utente           :Utente,
    var reason: String,
    var versione_app: String,
    var versione_app_android: String,
    var flag_servizio: String,
    var secondi_video: String,
    var trial: String,
    var scadenza_trial: String  ,
    var abbonamento: String,
    var scadenza_abbonamento: String,
    var um_onde: String,
    var um_vento: String,
    var um_temp: String,
    var um_distanza: String
) {}
