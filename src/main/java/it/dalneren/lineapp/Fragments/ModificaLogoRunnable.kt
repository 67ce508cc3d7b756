package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.R

/**
 * Hides the wait layout and tells whether the logo was stored (esito null: no answer). The school
 * list is loaded again next time, to show the new logo.
 */
class ModificaLogoRunnable(private val callback: modificaLogoCallback, private val esito: Esito?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        callback.pulsanti.progress(false, "")
        if (!fragment.isAdded) return
        if (esito?.esito == "1") {
            Fragment_attivita.datiScuole = null
            Toast.makeText(fragment.context, fragment.context.getString(R.string.logo_updated), Toast.LENGTH_SHORT).show()
        } else
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
