package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.FiltriRicercaScuole

/**
 * Implementers receive the filters chosen.
 */
interface CallBackListenerFiltriRicercaScuole {
    fun onDataReceived(filtri: FiltriRicercaScuole)
}
