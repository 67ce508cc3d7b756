/*
 * Applies the server's answer to a like toggle. When esito is "1", it flips the user's like flag
 * on the fragment's post or report and moves the like count by one. It then copies both values
 * into the callback's flagLike and countLike holders. Whatever the answer, it then redraws the
 * like button and count text from those holders, so any other esito leaves them showing their
 * previous values.
 */
package it.dalneren.lineapp.Fragments

import android.widget.ImageButton
import android.widget.TextView
import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.R

class ImpostaLikeResponseRunnable(val callback:ImpostaLikeCallback, val dati:Dati): Runnable {
    override fun run() {
        if(dati.esito == "1"){

            if(callback.fragment.post !=null) {
                // 1 - flag swaps 0 and 1: 0 becomes 1 and 1 becomes 0.
                callback.fragment.post!!.flag_like_utente =1 - callback.fragment.post!!.flag_like_utente
                callback.flagLike.element = callback.fragment.post!!.flag_like_utente
                if(callback.flagLike.element == 1)
                    // The post keeps its count as a string, so it is parsed, changed and written
                    // back: "7" becomes "8" on a like and "6" on an unlike; a non-numeric string
                    // throws NumberFormatException.
                    callback.fragment.post!!.count_like= ((callback.fragment.post!!.count_like).toInt() +1).toString()
                else
                    callback.fragment.post!!.count_like = ((callback.fragment.post!!.count_like).toInt() -1).toString()

                callback.countLike.element = callback.fragment.post!!.count_like
            }
            // If both post and segnalazione are set, both are toggled, and the report's values end
            // up in the holders because this block runs second.
            if(callback.fragment.segnalazione !=null) {
                callback.fragment.segnalazione!!.flag_like_utente =1 - callback.fragment.segnalazione!!.flag_like_utente
                callback.flagLike.element = callback.fragment.segnalazione!!.flag_like_utente
                if(callback.flagLike.element == 1)
                    // The report keeps its count as a number, and it is turned into text only for
                    // the holder.
                    callback.fragment.segnalazione!!.count_like= callback.fragment.segnalazione!!.count_like + 1
                else
                    callback.fragment.segnalazione!!.count_like = callback.fragment.segnalazione!!.count_like -1

                callback.countLike.element = callback.fragment.segnalazione!!.count_like.toString()
            }

        }

        val immView = callback.view.findViewById<ImageButton>(R.id.image_view_dettaglio_spotMostra_immagine_shaka_segui)
        if(callback.flagLike.element ==1)
            immView.setImageResource(R.drawable.shaka_post_sel)
        else
            immView.setImageResource(R.drawable.shaka_post)

        val textView = callback.view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_numero_seguiti)
        textView.text = callback.countLike.element
    }

}
