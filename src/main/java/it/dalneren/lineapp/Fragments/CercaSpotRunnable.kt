package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.Model.RicercaSpot
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.Apri

/**
 * Opens the home spot on its general tab; with no spot found the request error is shown.
 */
class CercaSpotRunnable(private val callback: CercaSpotCallback, private val risultato: RicercaSpot?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        if (!fragment.isAdded) return
        val spot = risultato?.dati
        if (spot == null) {
            Toast.makeText(fragment.appContext, fragment.appContext.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        Fragment_spot.presetDettaglioSpot = "generale"
        Apri(fragment.appContext).commit(Fragment_dettaglio_spot(spot.id), R.id.frame_layout_main)
    }
}
