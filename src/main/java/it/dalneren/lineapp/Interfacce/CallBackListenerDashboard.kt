/*
 * Callback with no arguments, so aggiornaSpotSeguiti must rely entirely on the implementer's own
 * state.
 */
package it.dalneren.lineapp.Interfacce

interface CallBackListenerDashboard {
    fun aggiornaSpotSeguiti()
}
