/*
 * Runs on the main thread with the parsed reports: it hides the progress bar, then either shows
 * the error toast or copies the list into the fragment and binds a SegnalazioniAdapter to the
 * recycler.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.SegnalazioniAdapter
import it.dalneren.lineapp.Model.Segnalazioni
import it.dalneren.lineapp.R

/**
 * Lists the school's reports and forecasts. The adapter shares elencoPrevisioni, so a removal from
 * it (cancellaSegnalazione) shows after notifyDataSetChanged.
 */
class MeteoScuolaRunnable(private val callback: MeteoScuolaCallback, private val dati: Segnalazioni?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        val view = callback.view
        // The spinner is hidden before the outcome is checked, so it also stops on failure.
        view.findViewById<ProgressBar>(R.id.progress_bar_scuola_segnalazioni).visibility = View.GONE
        if (dati == null) {
            // The toast needs the fragment's context, so it is shown only while the fragment is
            // attached.
            if (fragment.isAdded)
                Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        // A mutable copy, so removals from elencoPrevisioni leave dati.segnalazioni as it is.
        fragment.elencoPrevisioni = dati.segnalazioni.toMutableList()
        fragment.adapter = SegnalazioniAdapter(fragment.elencoPrevisioni, fragment)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler_view_scuola_segnalazioni)
        recycler.layoutManager = LinearLayoutManager(fragment.context)
        recycler.adapter = fragment.adapter
        // This text is only ever made visible here; a non-empty answer leaves it as it was.
        if (dati.segnalazioni.isEmpty())
            view.findViewById<TextView>(R.id.textview_noresults_surfreport_scuola).visibility = View.VISIBLE
    }
}
