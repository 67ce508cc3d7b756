/*
 * Reduces the account deletion answer to the bare esito string and posts DeleteUtenteRunnable to
 * the main looper. An unparsable body, a missing body or a network failure all pass null, and the
 * runnable proceeds only on "1".
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Esito

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DeleteUtenteCallback(val fragment: Fragment_edit_profilo) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val esito: Esito? = try {
            GsonBuilder().create().fromJson(jsonData, Esito::class.java)
        } catch (e: Exception) {
            null
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(DeleteUtenteRunnable(fragment, esito?.esito))
    }

    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(DeleteUtenteRunnable(fragment, null))
    }
}
