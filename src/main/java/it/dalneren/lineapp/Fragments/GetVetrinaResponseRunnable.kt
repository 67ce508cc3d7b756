/*
 * Runs on the main thread with a parsed showcase answer: it stores the data, builds a
 * VetrinaAdapter on the fragment, attaches it to the recycler and stops both loading indicators.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.dalneren.lineapp.Adapter.VetrinaAdapter
import it.dalneren.lineapp.Model.ElementiVetrina
import it.dalneren.lineapp.R

/**
 * Keeps the posts in Fragment_attivita.datiVetrina (reused when the page is shown again) and lists
 * them; an empty answer shows the no-results text.
 */
class GetVetrinaResponseRunnable(private val callback: GetVetrinaCallback, private val dati: ElementiVetrina) : Runnable {
    override fun run() {
        // Stored before the view check, so an answer that arrives after the view is gone is still
        // kept for the next display.
        Fragment_attivita.datiVetrina = dati
        val fragment = callback.fragment
        val view = fragment.view ?: return
        fragment.adapter = VetrinaAdapter(dati.vetrina, fragment)
        view.findViewById<RecyclerView>(R.id.recycler_view_attivita_vetrina).adapter = fragment.adapter
        view.findViewById<ProgressBar>(R.id.progress_bar_attivita_vetrina).visibility = View.GONE
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_vetrina).isRefreshing = false
        // A non-empty answer hides any no-results text left over from an earlier empty load.
        view.findViewById<TextView>(R.id.textview_noresults_vetrina).visibility =
            if (dati.vetrina.isEmpty()) View.VISIBLE else View.GONE
    }
}
