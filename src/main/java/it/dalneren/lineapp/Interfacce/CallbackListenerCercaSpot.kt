/*
 * Single-method callback that hands the implementer the Spot passed to doClick.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.Spot

interface CallbackListenerCercaSpot {
    fun doClick(spot: Spot)
}
