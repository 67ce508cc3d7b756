/*
 * Callback that takes two nullable ids, id_spot and id_scuola, so implementers must handle either
 * one being null.
 */
package it.dalneren.lineapp.Interfacce

interface CallBackListenerLike {
    fun segui(id_spot: String?, id_scuola: String?)
}
