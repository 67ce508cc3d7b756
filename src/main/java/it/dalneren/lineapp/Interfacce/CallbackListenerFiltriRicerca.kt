package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.FiltriRicerca

/**
 * filtri is nullable, so implementers must handle a null value.
 */
interface CallbackListenerFiltriRicerca {
    fun onDataReceived(filtri: FiltriRicerca?)
}
