/*
 * One UtenteSeguito entry with read-only fields; unlike Utente, flag_coach is Boolean and seguito
 * is a String.
 */
package it.dalneren.lineapp.Model

class UtenteSeguito (
    val id_utente : String,
    val flag_coach : Boolean,
    val nome_utente : String,
    val immagine_utente : String,
    val livello_surf : String,
    val nazione  : String,
    val seguito : String,
    val boost : String,
    val membro : Int)
{}
