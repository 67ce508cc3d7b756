package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.R

class SalvaRunnable(private val callback: SalvaCallback, private val salvato: Boolean) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        if (!fragment.isAdded) return
        if (salvato) {
            fragment.dismiss()
            // The dashboard reloads, so the saved spots and units show at once.
            fragment.callBack.aggiornaSpotSeguiti()
        } else {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
    }
}
