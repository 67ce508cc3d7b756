package it.dalneren.lineapp.Fragments

import it.dalneren.lineapp.Model.Commenti

/**
 * Forecasts and reports open different comment screens. The dashboard's own onDataReceived
 * belongs to the report it shares, so the comment screens get no callback.
 */
class GetSegnalazioneRunnable(private val callback: GetSegnalazioneCallback, private val commenti: Commenti) : Runnable {
    override fun run() {
        if (callback.fragment.activity == null) return
        val segnalazione = commenti.segnalazione[0]
        if (callback.tipo == "5") {
            callback.fragment.commitFragment(Fragment_commento_previsione(commenti, segnalazione, null))
        } else {
            callback.fragment.commitFragment(Fragment_commento_segnalazione(commenti, segnalazione, null))
        }
    }
}
