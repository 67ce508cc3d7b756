/*
 * Opens the comment screen for a post, first recording the post's copy and its position in dati on
 * the fragment, then committing a comment fragment into frame_layout_main.
 */
package it.dalneren.lineapp.Fragments

import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.Apri

class ShowCommentiRunnable(private val callback: ApriCommentiBachecaCallback, private val commenti: Commenti): Runnable {
    override fun run() {
        callback.fragment.postCorrente = callback.bacheca.copy()
        callback.fragment.indice = callback.fragment.dati!!.bacheca.indexOf(callback.bacheca)
        Apri(callback.fragment.context).commit(Fragment_commento_generico(commenti,callback.bacheca,callback.fragment),R.id.frame_layout_main)
    }
}
