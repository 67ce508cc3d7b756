package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.R

/**
 * On esito "1" the edited values go into the school (aggiornaDati), the form closes and the
 * school's page under it is built again from the server, so it shows the changes. Otherwise the
 * form stays open with its button enabled again.
 */
class ModificaScuolaRunnable(private val callback: modificaScuolaCallback, private val esito: Esito?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        if (!fragment.isAdded) return
        if (esito?.esito == "1") {
            fragment.aggiornaDati()
            Fragment_attivita.datiScuole = null
            val manager = fragment.context.supportFragmentManager
            fragment.dismiss()
            val pagina = manager.findFragmentById(R.id.frame_layout_main)
            // in two transactions: detach and attach in one are a no-op for the fragment manager
            if (pagina is fragment_dettaglio_scuola) {
                manager.beginTransaction().detach(pagina).commitNow()
                manager.beginTransaction().attach(pagina).commitNow()
            }
            Toast.makeText(fragment.context, fragment.context.getString(R.string.school_saved), Toast.LENGTH_SHORT).show()
        } else {
            fragment.requireView().findViewById<LinearLayout>(R.id.layout_please_wait).visibility = View.GONE
            fragment.requireView().findViewById<Button>(R.id.button_aggiungi_scuola).isEnabled = true
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
    }
}
