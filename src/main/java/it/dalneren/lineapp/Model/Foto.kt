package it.dalneren.lineapp.Model

/**
 * Counts and the like flag are kept as strings; the converters parse them with toInt, which throws
 * NumberFormatException on non-numeric text.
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
                val id_foto:String = ""
) {





        /**
         * Requires a non-null logo_scuola and numeric numero_commenti and flag_like_utente, or the
         * conversion throws.
         */
        fun toBacheca(): Bacheca {

            // A null nome_scuola is replaced with an empty string on this object itself, so later
            // reads see it too.
            if(nome_scuola==null)
            {
                nome_scuola = ""
            }
            // id comes from id_elemento, not id; immagini is passed empty; a null id_scuola
            // becomes the text "null".
            return Bacheca(
                id = id_elemento,
                datatempo = datatempo,
                dataora = "",
                month = "",
                day = "",
                testo = testo,
                immagini = arrayListOf<String>(),
                condivisa = "",
                video = video,
                livello_surf = "",
                polliceinsu = "",
                polliceinsinistra = "",
                polliceingiu = "",
                count_like = count_like,
                nome_utente = nome_utente,
                id_scuola = id_scuola.toString(),
                immagine = immagine_utente,
                nominativo_utente = nome_utente,
                livello_utente = livello_surf,
                flag_coach_utente = flag_coach,
                flag_bannato = false,
                nome_scuola = nome_scuola!!,
                logo_scuola = logo_scuola!!,
                numero_commenti = numero_commenti.toInt(),
                flag_like_utente = flag_like_utente.toInt(),
                 file= "",
                tipo = 0,
                id_utente = "",
                tempo = 0,
                indirizzo = ""

            )
        }

        /**
         * Unlike toBacheca, this also parses count_like and leaves nome_scuola untouched.
         */
        fun toSegnalazione(): Segnalazione {

            // flag_coach becomes "true" or "false"; a null id_scuola reaches scuola_utente as
            // "null".
            return Segnalazione(
                id = id_elemento,
                titolo = "",
                id_utente = id_utente,
                datatempo = datatempo.toString(),
                dataora = "",
                testo = testo,
                file = "",
                condivisa = "",
                video = video,
                livello_surf = "",
                polliceinsu = "",
                polliceinsinistra = "",
                polliceingiu = "",
                tempo = "",
                genere = "",
                id_scuola = "",
                "",
                nome_utente = nome_utente,
                immagine_utente = immagine_utente,
                scuola_utente = id_scuola.toString(),
                livello_utente = livello_surf,
                flag_coach_utente = flag_coach.toString(),
                flag_bannato = false,
                nome_scuola = "",
                logo_scuola = "",
                position = "",
                ratio = "",
                immagine_media = "",
                count_like =  count_like.toInt(),
                numero_commenti = numero_commenti.toInt(),
                flag_like_utente = flag_like_utente.toInt(),
                tipo = 0

            )
        }

}
