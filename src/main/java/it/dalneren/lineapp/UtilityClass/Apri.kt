package it.dalneren.lineapp.UtilityClass

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import it.dalneren.lineapp.Fragments.Fragment_lista_utenti
import it.dalneren.lineapp.Fragments.Fragment_profilo_dettaglio
import it.dalneren.lineapp.Fragments.Fragment_profilo_info
import it.dalneren.lineapp.Fragments.fragment_dettaglio_scuola
import it.dalneren.lineapp.R

/**
 * Opens a screen over the current one, which keeps its view (as the profile opens its own
 * screens), with the slide animations and on the back stack.
 */
class Apri(val context: AppCompatActivity) {

    fun commit(fragment: Fragment, containerId: Int) {
        context.supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit
            )
            .add(containerId, fragment)
            .addToBackStack(null).commit()
    }

    /**
     * Users of a kind: 1 followed by the user id, 2 following it, 3 followers of a spot or school
     * (segreto 1 for a secret spot), 4 likes of a post, 5 likes of a report or forecast.
     */
    fun like(tipo: Int, id: String, segreto: Int = 0) {
        commit(Fragment_lista_utenti(tipo, id, segreto), R.id.frame_layout_main)
    }

    fun web(titolo: String, url: String) {
        commit(Fragment_profilo_info(titolo, url), R.id.frame_layout_main)
    }

    fun scuola(id: String) {
        commit(fragment_dettaglio_scuola(id), R.id.frame_layout_main)
    }

    fun utente(id: String) {
        commit(Fragment_profilo_dettaglio(id), R.id.frame_layout_main)
    }
}
