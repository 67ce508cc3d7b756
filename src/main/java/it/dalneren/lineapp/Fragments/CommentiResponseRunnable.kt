package it.dalneren.lineapp.Fragments

import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.Apri

/**
 * Opens the comments of the showcase post; the screen reports back to the showcase through
 * onDataReceived, which updates the row at the index apriCommenti kept.
 */
class CommentiResponseRunnable(private val callback: CommentiCallback, private val commenti: Commenti) : Runnable {
    override fun run() {
        if (!callback.fragment.isAdded) return
        Apri(callback.fragment.context).commit(
            Fragment_commento_generico(commenti, callback.bacheca, callback.fragment),
            R.id.frame_layout_main
        )
    }
}
