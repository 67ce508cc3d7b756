/*
 * Single-method callback that passes one Boolean flag, chiudi, to the implementer.
 */
package it.dalneren.lineapp.Interfacce

interface CallBackListenerAdd {
    fun onDataReceived(chiudi: Boolean)
}
