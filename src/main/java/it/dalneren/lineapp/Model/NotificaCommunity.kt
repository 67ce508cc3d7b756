/*
 * Holds seventeen mutable fields. All are String except tipo_notifica, an Int, so flags such as
 * flag_letto and all the id_ fields are carried as text. As a plain class, its instances compare
 * by reference.
 */
package it.dalneren.lineapp.Model

class NotificaCommunity(
    var id_notifica : String,
    var flag_letto: String,
    var tipo_notifica: Int,
    var testo_notifica: String,
    var id_spot: String,
    var id_utente: String,
    var livello_surf: String,
    var flag_coach: String,
    var flag_scuola: String,
    var id_scuola: String,
    var flag_dest: String,
    var id_post: String,
    var datatempo: String,
    var nome_spot: String,
    var immagine_utente: String,
    var titolo_comunicazione: String,
    var testo_comunicazione: String
)
