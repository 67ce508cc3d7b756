/*
 * Works in two steps: onClick only shows an AlertDialog, and the request is sent from
 * eliminaUtente only when its positive button is tapped. The negative button has a null listener,
 * so it simply closes the dialog and nothing is sent.
 */
package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The delete-account button of Fragment_edit_profilo: after a confirmation the account is deleted
 * with delutente; DeleteUtenteRunnable then signs out and goes back to the login.
 */
class DeleteClickListener(val fragment: Fragment_edit_profilo) : View.OnClickListener {
    override fun onClick(v: View?) {
        AlertDialog.Builder(fragment.context)
            .setTitle(fragment.context.getString(R.string.profilo_elimina_account))
            .setMessage(fragment.context.getString(R.string.profilo_conferma_elimina_account))
            .setPositiveButton(fragment.context.getString(R.string.brevetti_elimina)) { _, _ -> eliminaUtente() }
            .setNegativeButton(fragment.context.getString(R.string.profilo_annulla), null)
            .show()
    }

    /**
     * Posts the stored uid and token as DELUTENTE on a new OkHttpClient. The answer is read by
     * DeleteUtenteCallback on a worker thread.
     */
    private fun eliminaUtente() {
        val query = QueryUrl(TipoUrl.DELUTENTE)
        query.addParam("uid", AppPreferences.uid)
        query.addParam("token", AppPreferences.token)
        val request = Request.Builder().method("POST", query.body.toRequestBody()).url(query.urlCompleto).build()
        OkHttpClient().newCall(request).enqueue(DeleteUtenteCallback(fragment))
    }
}
