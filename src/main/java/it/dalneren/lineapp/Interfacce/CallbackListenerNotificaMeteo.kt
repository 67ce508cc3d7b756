/*
 * Single-method callback that delivers a non-null Spot to the implementer.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.Spot

interface CallbackListenerNotificaMeteo {
    fun onDataReceived(spot: Spot)
}
