package it.dalneren.lineapp.Fragments

import android.widget.TextView

import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.R

/**
 * Turns the follow button of a school tab over (tag "1" following, "0" not) and moves the follower
 * count with it. The school object is shared by the three tabs, so they all show the new state.
 */
class SeguiResponseRunnable(private val callback: SeguiCallback) : Runnable {
    override fun run() {
        val button = callback.button ?: return
        val scuola: Scuola
        val idFollower: Int
        var numeroFollower: Int
        when (val fragment = callback.fragment) {
            is Fragment_dettaglio_scuola_bacheca -> {
                scuola = fragment.scuola
                idFollower = R.id.text_view_numero_follower_bacheca_scuola
                numeroFollower = fragment.numeroFollower
            }
            is Fragment_dettaglio_scuola_meteo -> {
                scuola = fragment.scuola
                idFollower = R.id.text_view_numero_follower_surfreport_scuola
                numeroFollower = fragment.numeroFollower
            }
            is Fragment_dettaglio_scuola_scuola -> {
                scuola = fragment.scuola
                idFollower = R.id.text_view_dettaglio_scuola_numero_followers
                numeroFollower = fragment.numeroFollower
            }
            else -> return
        }

        if (button.tag == "1") {
            button.tag = "0"
            button.setBackgroundResource(R.drawable.btn_follow)
            button.text = "Follow"
            scuola.flag_preferito = "false"
            numeroFollower -= 1
        } else {
            button.tag = "1"
            button.setBackgroundResource(R.drawable.btn_following)
            button.text = "Following"
            scuola.flag_preferito = "true"
            numeroFollower += 1
        }
        scuola.count_preferiti = numeroFollower
        when (val fragment = callback.fragment) {
            is Fragment_dettaglio_scuola_bacheca -> fragment.numeroFollower = numeroFollower
            is Fragment_dettaglio_scuola_meteo -> fragment.numeroFollower = numeroFollower
            is Fragment_dettaglio_scuola_scuola -> fragment.numeroFollower = numeroFollower
        }
        // the cached schools list holds a stale follow flag now
        Fragment_attivita.datiScuole = null
        callback.fragment?.view?.findViewById<TextView>(idFollower)?.text = "$numeroFollower followers"
    }
}
