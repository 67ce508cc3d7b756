package it.dalneren.lineapp.Fragments

import it.dalneren.lineapp.Model.RicercaSpot

class CaricaSpotRunnable(private val callback: CaricaSpotCallback, private val risultato: RicercaSpot) : Runnable {
    override fun run() {
        if (callback.fragment.activity == null) return
        // Fragment_dettaglio_spot selects the tab named by the preset when it draws the spot.
        Fragment_spot.presetDettaglioSpot = "segnalazioni"
        callback.fragment.commitFragment(Fragment_dettaglio_spot(risultato.dati.id))
    }
}
