/*
 * Callback with no arguments: onDataRecived carries no data, only the signal that it was called.
 */
package it.dalneren.lineapp.Interfacce

interface CallBackListenerSpot {
    fun onDataRecived()
}
