package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.FiltriRicerca

/**
 * Implementers receive the filters chosen.
 */
interface CallbackListenerFiltriRicerca {
    fun onDataReceived(filtri: FiltriRicerca)
}
