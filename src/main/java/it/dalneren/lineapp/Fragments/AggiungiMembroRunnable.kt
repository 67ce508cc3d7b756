package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.R

/**
 * On esito "1" the caller reloads its members and the screen closes; otherwise (esito null: no
 * answer) it stays open with the request error.
 */
class AggiungiMembroRunnable(private val callback: AggiungiMembroCallback, private val esito: Esito?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        callback.pulsanti.progress(false, "")
        if (!fragment.isAdded) return
        if (esito?.esito == "1") {
            val testo = if (callback.rimosso) R.string.member_removed else R.string.member_saved
            Toast.makeText(fragment.context, fragment.context.getString(testo), Toast.LENGTH_SHORT).show()
            fragment.callBack?.onDataReceived(true)
            fragment.chiudi()
        } else
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
