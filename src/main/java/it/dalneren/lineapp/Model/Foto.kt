/*
 * Holds one post from a feed or gallery: picture URLs at three sizes, an optional video, the
 * author, an optional school, and like and comment counts kept as text. Gallery reads a list of
 * these from JSON and turns each into a Media. toBacheca and toSegnalazione copy the same data
 * into the two other post models. Both parse the counts to integers and fill fields that Foto
 * lacks with empty strings, zero or null. toBacheca also writes back to nome_scuola, so calling it
 * changes this object.
 */
package it.dalneren.lineapp.Model

/**
 * id_foto and ordine have defaults, so callers may leave them out. Gallery passes ordine on to
 * each Media. The var fields datatempo, nome_scuola, count_like, numero_commenti and
 * flag_like_utente can be changed after construction.
 */
class Foto(val _50:String,
                val _150:String,
                val _750:String,
                val video:String,
                val ratio:String,
                val testo:String,
                val id_utente:String,
                var datatempo:String,
                val livello_surf:String,
                val flag_coach:Boolean,
                val nome_utente:String,
                val immagine_utente:String,
                val flag_scuola:Boolean,
                val id_scuola:String?,
                var nome_scuola:String?,
                val logo_scuola:String?,
                val elemento:String,
                val id_elemento:String,
                 var count_like:String,
                var numero_commenti:String,
                 var flag_like_utente:String,
                val immagini:List<String>,
                val id:String,
                val tipo:TipoSegnalazione,
                val id_foto:String = "",
                val ordine:Int = 0
) {





        /**
         * Requires numeric numero_commenti and flag_like_utente, or the conversion throws. A null
         * logo_scuola becomes an empty string.
         */
        fun toBacheca(): Bacheca {

            // Turning a null nome_scuola into "" is what keeps the later nome_scuola!! from
            // throwing. The change is kept on this Foto, so any later read sees "" instead of
            // null.
            if(nome_scuola==null)
            {
                nome_scuola = ""
            }
            // The id comes from id_elemento, not id. immagine is an empty list, so neither the
            // picture sizes nor immagini are carried over. nome_utente fills both name fields, and
            // count_like stays text. A null id_scuola arrives as "null".
            return Bacheca(
                id = id_elemento,
                datatempo = datatempo,
                fuso_orario = "",
                id_utente_owner = id_utente,
                id_activity = "",
                testo = testo,
                immagine = arrayListOf<String>(),
                img_ratio = ratio,
                video = video,
                thumb = "",
                thumb_ratio = "",
                thumb_video = "",
                thumb_video_ratio = "",
                count_like = count_like,
                nome_utente = nome_utente,
                pubblicacome_id_scuola = id_scuola.toString(),
                immagine_utente = immagine_utente,
                nominativo_utente = nome_utente,
                livello_surf = livello_surf,
                flag_coach = flag_coach,
                fk_scuola = flag_scuola,
                nome_scuola = nome_scuola!!,
                logo_scuola = logo_scuola ?: "",
                numero_commenti = numero_commenti.toInt(),
                flag_like_utente = flag_like_utente.toInt(),
                categoria_post = "",
                tipo_ambassador = 0,
                tipo_post = "",
                qty_files = 0,
                link = ""

            )
        }

        /**
         * Here count_like must also be numeric: "12" becomes 12, while "" throws
         * NumberFormatException. The picture is the _750 size.
         */
        fun toSegnalazione(): Segnalazione {

            // flag_coach becomes "true" or "false"; a null id_scuola reaches pubblicacome_id_scuola as
            // "null".
            return Segnalazione(
                id_segnalazione = id_elemento,
                id_spot = "",
                id_utente = id_utente,
                datatempo = datatempo.toString(),
                datatempo_ampm = "",
                testo = testo,
                foto = _750,
                img_ratio = ratio,
                video = video,
                thumb_video = "",
                thumb_video_ratio = "",
                altezza_onda = "",
                qty_vento = null,
                quality_onda = "",
                tipo_vento = null,
                affollamento = "",
                nome_spot = "",
                nome_utente = nome_utente,
                immagine_utente = immagine_utente,
                pubblicacome_id_scuola = id_scuola.toString(),
                livello_surf = livello_surf,
                flag_coach = flag_coach.toString(),
                flag_previsione = false,
                id_previsione = "",
                p_giorno = "",
                p_mareggiata = "",
                p_vento = "",
                p_periodo = "",
                count_like =  count_like.toInt(),
                numero_commenti = numero_commenti.toInt(),
                flag_like_utente = flag_like_utente.toInt(),
                tipo_ambassador = 0

            )
        }

}
