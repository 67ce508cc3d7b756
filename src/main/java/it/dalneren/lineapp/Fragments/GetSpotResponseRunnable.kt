package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar

import it.dalneren.lineapp.Model.RicercaSpot
import it.dalneren.lineapp.R

import kotlin.jvm.internal.Ref

/**
 * dati holds the parsed RicercaSpot response produced by GetSpotCallback.
 */
internal class GetSpotResponseRunnable(
    private val callback: GetSpotCallback,
    private val dati: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
        // Left before the answer: there is no screen to fill, nor a container for its tabs.
        if (!callback.getFragment().isAdded) return
        // The unchecked cast fails with ClassCastException on access to element if the reference
        // holds another type.
        @Suppress("UNCHECKED_CAST")
        callback.getFragment().setView(
            callback.getView(),
            (dati as Ref.ObjectRef<RicercaSpot>).element.dati
        )
        // Hidden only after setView returns, so an exception in setView leaves the progress bar
        // showing.
        callback.getFragment().requireView().findViewById<ProgressBar>(R.id.progress_bad_dettaglio_spot).visibility =
            View.GONE
    }

}
