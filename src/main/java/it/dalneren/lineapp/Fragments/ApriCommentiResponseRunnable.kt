/*
 * Takes the comments returned for a report and opens the matching comment screen over the
 * fragment's main frame. Before opening it, it stores the report and its list position on the
 * fragment, so that a later onDataReceived call writes back to the same row. It picks the forecast
 * or the report comment fragment from flag_previsione.
 */
package it.dalneren.lineapp.Fragments

import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.Apri

internal class ApriCommentiResponseRunnable(private val callback: ApriCommentiMeteoCallback,
                                            private val commenti: Commenti
): Runnable {
    override fun run() {
        callback.fragment.segnalazioneCorrente = callback.segnalazione
        // indexOf compares with equals and gives -1 when the report is no longer in the list.
        callback.fragment.indice = callback.fragment.elencoPrevisioni!!.indexOf(callback.segnalazione)
        val apri = Apri(callback.fragment.context)
        if (callback.segnalazione.flag_previsione) {
            val dialog = Fragment_commento_previsione(commenti, callback.segnalazione, callback.fragment)
            apri.commit(dialog, R.id.frame_layout_main)
        } else {
            val dialog = Fragment_commento_segnalazione(
                commenti, callback.segnalazione, callback.fragment)
            apri.commit( dialog, R.id.frame_layout_main )
        }
    }
}
