/*
 * Bundles DatiUtente, a Sponsor, three URL strings and an esito string, all reassignable.
 */
package it.dalneren.lineapp.Model

class UtenteConfig ( var dati_utente : DatiUtente,
                     var sponsor : Sponsor,
                     var url_giochi : String,
                     var url_webcam : String,
                     var url_compravendi : String,
                     var esito : String){}
