package it.dalneren.lineapp.UtilityClass

import it.dalneren.lineapp.Model.Bacheca

import org.json.JSONObject

/**
 * Implementers receive a Bacheca through onDataReceived.
 */
interface CallBackListenerAddPost {
    fun onDataReceived(bacheca: Bacheca?)

    /**
     * Fragment_aggiungi_post saved a post: e is the server's "e" object of that post. Screens that
     * show a board override it to show the post; the others have nothing to do.
     */
    fun addOK(e: JSONObject) {}
}
