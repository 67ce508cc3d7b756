package it.dalneren.lineapp.Model

/**
 * Rappresenta un Post dentro della Vetrina
 */
 class Vetrina(var id: String, var datatempo: String, var fuso_orario: String, var id_utente_owner: String,
                    var id_activity:String, var id_spot:String, var testo: String, var video:String, var thumb_video:String,
                    var thumb_video_ratio: String, var count_like: String, var nome_utente: String, var pubblicacome_id_scuola: String,
                    var immagine_utente:String, var nominativo_utente: String, var livello_surf: String, var flag_coach: Boolean, var fk_scuola:String, var nome_scuola: String, var logo_scuola: String, var numero_commenti: String, var flag_like_utente: String, var categoria_post: String, var tipo_post: String, var thumb:String, var thumb_ratio: String = "", var qty_files:Int) {


}
