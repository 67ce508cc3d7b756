package it.dalneren.lineapp.Fragments

import android.widget.ImageButton
import android.widget.TextView

import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.R

internal class ImpostaLikeResponseRunnable(private val callback: ImpostaLikeCallback, private val dati: Dati) : Runnable {
    override fun run() {
        // Only an esito of "1" changes state. Any other value leaves the icon and count untouched.
        if (dati.esito == "1") {
            // Flips between 0 and 1: 1 - 0 = 1 (liked), 1 - 1 = 0 (not liked).
            callback.flagLike = (1 - callback.flagLike)
            if (callback.flagLike == 1) {
                callback.view.findViewById<ImageButton>(R.id.image_view_fragment_commento_foto_shaka)
                        .setImageResource(R.drawable.shaka_post_sel)
                callback.countLike++
            } else {
                callback.view.findViewById<ImageButton>(R.id.image_view_fragment_commento_foto_shaka)
                        .setImageResource(R.drawable.shaka_post)
                callback.countLike--
            }
            if (callback.fragment.post != null) {
                callback.fragment.post!!.flag_like_utente = callback.flagLike
                // The post stores count_like as a String, while segnalazione stores it as a
                // number.
                callback.fragment.post!!.count_like = callback.countLike.toString()
            }
            if (callback.fragment.segnalazione != null) {
                callback.fragment.segnalazione!!.flag_like_utente = callback.flagLike
                callback.fragment.segnalazione!!.count_like = callback.countLike
            }
            callback.view.findViewById<TextView>(R.id.text_view_fragment_commento_foto_numero_commenti)
                    .text = callback.countLike.toString()
        }
    }
}
