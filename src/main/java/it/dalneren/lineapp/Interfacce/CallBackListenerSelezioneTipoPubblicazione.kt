/*
 * Single-method callback that passes a PubblicaCome value through doClikc.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.UtilityClass.PubblicaCome

interface CallBackListenerSelezioneTipoPubblicazione {
    fun doClikc(tipo: PubblicaCome)
}
