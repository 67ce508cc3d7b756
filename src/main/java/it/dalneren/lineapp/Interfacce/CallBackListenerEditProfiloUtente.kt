/*
 * Single-method callback that delivers a non-null Utente to the implementer.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.Utente

interface CallBackListenerEditProfiloUtente {
    fun onProfiloReceived(utente: Utente)
}
