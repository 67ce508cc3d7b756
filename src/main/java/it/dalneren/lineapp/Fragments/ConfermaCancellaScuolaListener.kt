/*
 * On click, closes the confirmation dialog first, then builds the DELSCUOLA request from
 * QueryUrl's body and complete URL and enqueues it on a new OkHttpClient. The answer arrives on a
 * worker thread in CancellaScuolaCallback.
 */
package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Confirms the deletion of the school being edited: sends DELSCUOLA (uid, token, id_scuola) and
 * closes the confirmation; CancellaScuolaCallback handles the answer.
 */
class ConfermaCancellaScuolaListener(private val fragment: Fragment_aggiungi_scuola, private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        val url = QueryUrl(TipoUrl.DELSCUOLA)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        // fragment.scuola must be set; with null the !! throws before any request is sent.
        url.addParam("id_scuola", fragment.scuola!!.id)
        val request = Request.Builder()
            .method("POST", url.body.toRequestBody())
            .url(url.urlCompleto)
            .build()
        // enqueue returns at once; the form stays open until CancellaScuolaRunnable acts on the
        // answer.
        OkHttpClient().newCall(request).enqueue(CancellaScuolaCallback(fragment))
    }
}
