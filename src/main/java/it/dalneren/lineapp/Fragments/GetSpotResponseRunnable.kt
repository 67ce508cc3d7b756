package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar

import it.dalneren.lineapp.Model.RicercaSpot
import it.dalneren.lineapp.R


/**
 * dati holds the parsed RicercaSpot response produced by GetSpotCallback.
 */
internal class GetSpotResponseRunnable(
    private val callback: GetSpotCallback,
    private val dati: RicercaSpot
) : Runnable {
    override fun run() {
        // Left before the answer: there is no screen to fill, nor a container for its tabs.
        if (!callback.getFragment().isAdded) return
        callback.getFragment().setView(
            callback.getView(),
            dati.dati
        )
        // Hidden only after setView returns, so an exception in setView leaves the progress bar
        // showing.
        callback.getFragment().requireView().findViewById<ProgressBar>(R.id.progress_bad_dettaglio_spot).visibility =
            View.GONE
    }

}
