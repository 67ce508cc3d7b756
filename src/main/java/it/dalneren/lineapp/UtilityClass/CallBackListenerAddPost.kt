package it.dalneren.lineapp.UtilityClass

import it.dalneren.lineapp.Model.Bacheca

/**
 * Implementers receive a Bacheca through onDataReceived.
 */
interface CallBackListenerAddPost {
    fun onDataReceived(bacheca: Bacheca?)
}
