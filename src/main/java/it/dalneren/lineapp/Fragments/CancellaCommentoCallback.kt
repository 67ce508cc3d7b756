/*
 * Handles the server's reply to a request to delete a comment. A network failure posts an error
 * toast to the main looper. When a response arrives, the current comment is removed from the
 * fragment's list, the adapter is refreshed and the comment count is resynced.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CancellaCommentoCallback(val fragment: Fragment_commento_foto_gallery) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(CancellaCommentoFailureRunnable(this))
    }

    override fun onResponse(call: Call, response: Response) {
        fragment.nuoviCommenti.commenti.remove(fragment.commentoCorrente)
        fragment.adapter!!.update(fragment.nuoviCommenti.commenti)
        if (fragment.post != null) {
            // The count is read back from the adapter after the update.
            fragment.post!!.numero_commenti = fragment.adapter?.itemCount!!
        }
        if (fragment.segnalazione != null) {
            fragment.segnalazione!!.numero_commenti = fragment.adapter?.itemCount!!
        }
    }
}
