/*
 * Callback that passes an Int tipo and two non-null strings, id and idNotifica.
 */
package it.dalneren.lineapp.Interfacce

interface CallBackNotifica {
    fun onNotificaReceived(tipo: Int, id: String, idNotifica:String)
}
