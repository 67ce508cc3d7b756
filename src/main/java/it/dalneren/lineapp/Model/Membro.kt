/*
 * Holds one school member as fourteen read-only strings. Every flag_ field stays text, whereas
 * Foto keeps its flag_coach as a Boolean.
 */
package it.dalneren.lineapp.Model

class Membro(

    val id: String,
    val id_scuola: String,
    val id_utente: String,
    val flag_owner: String,
    val flag_admin: String,
    val flag_post: String,
    val flag_richiesta: String,
    val ruolo: String,
    val nominativo_utente: String,
    val firebase_uid: String,
    val flag_coach: String,
    val livello_surf: String,
    val immagine: String,
    val flag_edit: String

) {


}
