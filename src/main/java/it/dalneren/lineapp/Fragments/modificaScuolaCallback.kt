/*
 * Parses the answer to the school edit as Esito on OkHttp's background thread and hands it to
 * ModificaScuolaRunnable on the main thread. An unreadable body and a network failure both arrive
 * there as null.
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

/**
 * Answer of MODSCUOLA, read as Esito; ModificaScuolaRunnable applies it.
 */
class modificaScuolaCallback(val fragment: Fragment_aggiungi_scuola) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        // Without this catch, a malformed body would throw out of onResponse and no runnable would
        // be posted.
        val esito = try {
            GsonBuilder().create().fromJson(json, Esito::class.java)
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post(ModificaScuolaRunnable(this, esito))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(ModificaScuolaRunnable(this, null))
    }
}
