/*
 * Holds one post with its text, media, author, school and like and comment counters, where the var
 * fields can be changed in place on an existing instance. The two Gson calls in copy() must run in
 * order: serialize first, then parse that JSON into a new object.
 */
package it.dalneren.lineapp.Model

import com.google.gson.Gson

/**
 * The like count is kept as a String but the comment count as an Int, so the two need different
 * handling when updated; only img_ratio and thumb may be null.
 */
data class Bacheca(
                   val id: String,

                   val datatempo: String,

                   val fuso_orario: String,

                   val id_utente_owner: String,

                   val id_activity: String,

                   var testo: String,

                   val immagine: ArrayList<String>,

                   val img_ratio: String?,

                   val video: String,

                   var thumb : String?,

                   val thumb_ratio : String,

                   var thumb_video: String,

                   val thumb_video_ratio: String,

                   var count_like: String,

                   val nome_utente: String,

                   var pubblicacome_id_scuola: String,

                   val immagine_utente: String,

                   val nominativo_utente: String,

                   val livello_surf: String,

                   val flag_coach: Boolean,

                   val fk_scuola: Boolean,

                   var nome_scuola : String,

                   var logo_scuola : String,

                   var numero_commenti: Int,

                   var flag_like_utente: Int,

                   var categoria_post : String,

                   val tipo_ambassador : Int,

                   var tipo_post : String,

                   var qty_files : Int,

                   var link : String) {

    /**
     * Prints only the identity and interaction fields, and the result starts with a space.
     */
    override fun toString(): String = " id = $id, tipo_post = $tipo_post, id_scuola = $pubblicacome_id_scuola," +
            " flag_like = $flag_like_utente, count_like = $count_like, numero_commenti = $numero_commenti"

    // Deep copy through a JSON round trip, so the image list is not shared
    fun copy(): Bacheca {
        // Gson leaves null fields such as thumb out of the JSON by default, so they come back as
        // null.
        val itemJson = Gson().toJson(this)
        // The image list is rebuilt from the JSON, so the copy and the original never share it.
        return Gson().fromJson(itemJson, Bacheca::class.java)
    }
}
