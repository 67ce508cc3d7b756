package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.FiltriRicercaScuole

/**
 * filtri is nullable, so implementers must handle a null value.
 */
interface CallBackListenerFiltriRicercaScuole {
    fun onDataReceived(filtri: FiltriRicercaScuole?)
}
