/*
 * On the main thread, applies a post deletion to the board list kept by
 * Fragment_dettaglio_scuola_bacheca, refreshing its adapter and empty-results label.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.R

/**
 * On esito "1" the deleted post leaves the board; otherwise (esito null: no answer) the request
 * error is shown.
 */
class CancellaPostRunnable(private val callback: CancellaPostCallback, private val esito: Esito?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        // With no view the board is off screen, so nothing is touched and no toast shows.
        val view = fragment.view ?: return
        view.findViewById<ProgressBar>(R.id.progressBar_bacheca_scuola).visibility = View.GONE
        // The range check covers indice pointing past the list, e.g. indice 3 with three posts
        // left gives the error toast instead of throwing.
        if (esito?.esito == "1" && fragment.indice in 0 until fragment.elencoPost.size) {
            fragment.elencoPost.removeAt(fragment.indice)
            fragment.adapter?.updateData(fragment.elencoPost)
            if (fragment.elencoPost.isEmpty())
                view.findViewById<TextView>(R.id.textview_noresults_bacheca_scuola).visibility = View.VISIBLE
        } else
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
