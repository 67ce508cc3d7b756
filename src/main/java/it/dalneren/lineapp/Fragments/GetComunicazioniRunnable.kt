/*
 * Draws the dashboard activity list on the main thread from the parsed answer, using the view that
 * GetComunicazioniCallback captured.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.AttivitaAdapter
import it.dalneren.lineapp.Model.MoreAttivita
import it.dalneren.lineapp.R

class GetComunicazioniRunnable(private val callback: GetComunicazioniCallback, private val dati: MoreAttivita?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        // The answer may arrive after the fragment was removed; then nothing is touched.
        if (!fragment.isAdded) return
        val view = callback.view
        view.findViewById<ProgressBar>(R.id.progress_bar_dashboard_more).visibility = View.GONE
        // The progress bar is hidden first, so a failed request does not leave it spinning; the
        // list keeps whatever it showed before.
        if (dati == null) {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        // Gson leaves a missing list null; esito other than "1" means nothing to list.
        val attivita = if (dati.esito == "1") dati.attivita.orEmpty() else emptyList()
        view.findViewById<TextView>(R.id.textview_noresults_dashboard_more).visibility =
            if (attivita.isEmpty()) View.VISIBLE else View.GONE
        // An empty list still gets an adapter, which clears any earlier rows.
        view.findViewById<RecyclerView>(R.id.recycler_view_dashboard_more).adapter =
            AttivitaAdapter(attivita, fragment.callBack)
    }
}
