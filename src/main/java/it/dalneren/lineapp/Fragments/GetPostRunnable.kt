package it.dalneren.lineapp.Fragments

import it.dalneren.lineapp.Model.Commenti

/**
 * The dashboard keeps no list of posts to update, so the comments screen gets no callback.
 */
class GetPostRunnable(private val callback: GetPostCallback, private val commenti: Commenti) : Runnable {
    override fun run() {
        if (callback.fragment.activity == null) return
        callback.fragment.commitFragment(Fragment_commento_generico(commenti, commenti.bacheca[0], null))
    }
}
