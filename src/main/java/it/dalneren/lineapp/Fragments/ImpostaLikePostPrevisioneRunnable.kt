package it.dalneren.lineapp.Fragments

import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import it.dalneren.lineapp.R

/**
 * Applies a like toggle the server confirmed (esito "1"): the flag flips and the count follows.
 * On the post screen the toggle is read from postCorrente, so postCorrente and the post of the
 * comment list both take the new state, and the screen repaints from postCorrente. On the forecast
 * screen the forecast takes it and its icon and counter are repainted. A null esito is a network
 * failure.
 */
class ImpostaLikePostPrevisioneRunnable(
    private val callback: ImpostaLikePostPrevisioneCallback,
    private val esito: String?
) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        if (esito == null) {
            Toast.makeText(callback.view.context, callback.view.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        if (esito != "1") return

        if (fragment is Fragment_commento_generico) {
            val post = fragment.postCorrente ?: callback.bacheca ?: return
            val flagLike = 1 - post.flag_like_utente
            val countLike = (post.count_like.toInt() + (if (flagLike == 1) 1 else -1)).toString()
            for (bacheca in listOfNotNull(fragment.postCorrente, callback.bacheca)) {
                bacheca.flag_like_utente = flagLike
                bacheca.count_like = countLike
            }
            fragment.onDataReceived(true)
        }

        val segnalazione = callback.segnalazione
        if (fragment is Fragment_commento_previsione && segnalazione != null) {
            segnalazione.flag_like_utente = 1 - segnalazione.flag_like_utente
            segnalazione.count_like = segnalazione.count_like + (if (segnalazione.flag_like_utente == 1) 1 else -1)
            val icona = callback.view.findViewById<ImageButton>(R.id.image_view_like_previsione)
            icona.setImageResource(if (segnalazione.flag_like_utente == 1) R.drawable.shaka_post_sel else R.drawable.shaka_post)
            callback.view.findViewById<TextView>(R.id.text_view_numero_like_previsione).text = segnalazione.count_like.toString()
        }
    }
}
