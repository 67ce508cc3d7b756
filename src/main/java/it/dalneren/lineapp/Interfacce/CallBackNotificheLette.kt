/*
 * Callback with no arguments: elimina receives nothing to act on beyond the implementer's own
 * state.
 */
package it.dalneren.lineapp.Interfacce

interface CallBackNotificheLette {
    fun elimina()
}
