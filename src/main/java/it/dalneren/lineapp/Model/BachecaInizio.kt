/*
 * Holds one post record: text, image and video fields, author and school details, plus like and
 * comment counters. The like count is a String while numero_commenti is an Int.
 */
package it.dalneren.lineapp.Model

/**
 * Being a data class, equals, hashCode and copy use all 27 properties. Only count_like and
 * flag_like_utente are var, and img_ratio is the only nullable field.
 */
data class BachecaInizio (
       val id : String,
       val datatempo : String ,
       val fuso_orario : String ,
       val id_utente_owner : String ,
       val id_acivity : String ,
       val testo : String ,
       val immagine : String ,
       val img_ratio : String? ,
       val video : String ,
       val thumb_video : String ,
       val thumb_video_ratio : String ,
       var count_like : String ,
       val nome_utente : String,
       val pubblicacome_id_scuola : String ,
       val immagine_utente : String ,
       val nominativo_utente : String ,
       val livello_surf : String ,
       val flag_coach : Boolean ,
       val fk_scuola : Boolean,
       val nome_scuola : String ,
       val logo_scuola : String,
       val numero_commenti : Int,
       var flag_like_utente : Int,
       val categoria_post : String,
       val tipo_ambassador : Int,
       val tipo_post : String,
       val qty_files : Int

        ) {
}
