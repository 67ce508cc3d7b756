/*
 * Single-method callback that delivers a Segnalazione which may be null, so implementers must
 * check for null.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.Segnalazione

interface CallBackListenerAddSegnalazione {
    fun onDataReceived(segnalazione: Segnalazione?)
}
