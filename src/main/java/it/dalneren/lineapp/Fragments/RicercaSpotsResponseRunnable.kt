package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.dalneren.lineapp.Adapter.RisultatiRicercaAdapter
import it.dalneren.lineapp.Model.RisultatiRicerca
import it.dalneren.lineapp.R


/**
 * Shows the sections of a text search in the spot list. The sections are kept in
 * Fragment_spot.risultatiRicerca, so the list comes back from it when the view is recreated.
 */
internal class RicercaSpotsResponseRunnable(
    private val callback: SpotsCallback,
    private val esito: String?,
    private val risultati: ArrayList<RisultatiRicerca>
) : Runnable {

    override fun run() {
        // The view is gone when the user left the list before the answer came.
        val view = callback.fragment.view ?: return
        Fragment_spot.risultatiRicerca = risultati
        view.findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).adapter =
            RisultatiRicercaAdapter(risultati, callback.fragment, 1, callback.fragment)
        // Any outcome other than "1", or a search with no section, shows the no-results text.
        if (esito != "1" || risultati.isEmpty())
            view.findViewById<TextView>(R.id.textview_noresults_spot_tutti).visibility = View.VISIBLE
        else
            view.findViewById<TextView>(R.id.textview_noresults_spot_tutti).visibility = View.GONE
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_spot).isRefreshing = false
        view.findViewById<ProgressBar>(R.id.progress_bar_tutti_testo).visibility = View.GONE
    }
}
