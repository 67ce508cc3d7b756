/*
 * A flat record of a feed item, with methods that map it into a Bacheca post or a Segnalazione
 * report, choosing school fields, clearing media fields and parsing strings on the way. Both
 * methods write back into this object's var fields before copying them, so call order matters:
 * after toBacheca runs on a "testo" post, img_ratio is empty and a later toSegnalazione falls back
 * to thumb_ratio.
 */
package it.dalneren.lineapp.Model

class News (
        val elemento_community: String,
        val affollamento: String,
        val altezza_onda: String,
        val categoria_post: String,
        var count_like: Int,
        val datatempo: String,
        val datatempo_ampm: String,
        val flag_coach: Boolean,
        var flag_like_utente: String,
        val flag_previsione: Boolean,
        val fk_scuola: String,
        val foto: String,
        val fuso_orario: String,
        var img_ratio: String,
        val immagine_utente: String,
        val id_previsione: String,
        val id_scuola: String,
        val id_segnalazione: String,
        val id_spot: String,
        val id_utente: String,
        val id_utente_owner: String,
        val link: String,
        val livello_surf: String,
        val logo_scuola: String,
        val nome_scuola: String,
        val nome_spot: String,
        val nome_utente: String,
        val nominativo_utente: String,
        var numero_commenti: String,
        val p_giorno: String,
        var p_mareggiata: String,
        var p_vento: String,
        var p_periodo: String,
        val pubblicacome_id_scuola: String,
        val qty_files: Int,
        val qty_vento: String,
        val quality_onda: String,
        val tipo_ambassador: Int,
        val tipo_post: String,
        val tipo_vento: String,
        val testo: String,
        val thumb: String,
        var thumb_ratio: String,
        var thumb_video: String,
        var thumb_video_ratio: String,
        var video: String,
        val id: String,
        val id_activity: String,
        val flag_scuola: String
    ) {
        fun toBacheca(): Bacheca {
            // These locals shadow the id_scuola and nome_scuola properties, so the properties are
            // read through this below, and Bacheca receives pubblicacome_id_scuola rather than the
            // id_scuola property.
            val id_scuola: String
            val nome_scuola: String
            val logo_scuola_ret: String
            // School identity is kept only when a publishing school is named; a null, empty or
            // whitespace-only pubblicacome_id_scuola blanks id, name and logo together.
            if (!pubblicacome_id_scuola.isNullOrBlank()) {
                id_scuola = pubblicacome_id_scuola
                nome_scuola = this.nome_scuola
                logo_scuola_ret = this.logo_scuola
            } else {
                id_scuola = ""
                nome_scuola = ""
                logo_scuola_ret = ""
            }
            // Text posts are sent with no image ratio or video data; thumb and thumb_ratio are
            // left as received.
            if (tipo_post == "testo") {
                this.img_ratio = ""
                this.video = ""
                this.thumb_video = ""
                this.thumb_video_ratio = ""
            }
            // A null video also clears both thumb-video fields, keeping the video and its
            // thumbnail data in step.
            if (this.video == null) {
                this.video = ""
                this.thumb_video = ""
                this.thumb_video_ratio = ""
            }
            // fk_scuola.toBoolean() is true only for "true" in any letter case, so "1" gives
            // false; numero_commenti and flag_like_utente are parsed with toInt and throw
            // NumberFormatException if not integer strings.
            return Bacheca(
                id,
                datatempo,
                fuso_orario,
                id_utente_owner,
                id_activity,
                testo,
                ArrayList<String>(),
                img_ratio,
                video,
                thumb,
                thumb_ratio,
                thumb_video,
                thumb_video_ratio,
                count_like.toString(),
                nome_utente,
                id_scuola,
                immagine_utente,
                nominativo_utente,
                livello_surf,
                flag_coach,
                fk_scuola.toBoolean(),
                nome_scuola,
                logo_scuola_ret,
                numero_commenti.toInt(),
                flag_like_utente.toInt(),
                categoria_post,
                tipo_ambassador,
                tipo_post,
                qty_files,
                ""
            )
        }

        fun toSegnalazione(): Segnalazione {
            val img_ratio : String
            // Only an exactly empty img_ratio falls back to thumb_ratio, e.g. "" with thumb_ratio
            // "1.5" yields "1.5", while " " passes unchanged.
            if(this.img_ratio == ""){
                img_ratio = this.thumb_ratio
            }else{
                img_ratio = this.img_ratio
            }
            // Null forecast values become empty strings on this object itself, so later reads of
            // these fields also see "".
            if(this.p_mareggiata==null){
                this.p_mareggiata = ""
            }
            if(this.p_vento==null){
                this.p_vento = ""
            }
            if(this.p_periodo==null){
                this.p_periodo = ""
            }
            return Segnalazione(
                id_segnalazione,
                id_spot,
                id_utente,
                datatempo,
                datatempo_ampm,
                testo,
                foto,
                img_ratio,
                video,
                thumb_video,
                thumb_video_ratio,
                altezza_onda,
                qty_vento,
                quality_onda,
                tipo_vento,
                affollamento,
                nome_spot,
                nome_utente,
                immagine_utente,
                pubblicacome_id_scuola,
                livello_surf,
                flag_coach.toString(),
                flag_previsione,
                id_previsione,
                p_giorno,
                p_mareggiata,
                p_vento,
                p_periodo,
                count_like,
                numero_commenti.toInt(),
                flag_like_utente.toInt(),
                tipo_ambassador
            )
        }
}
