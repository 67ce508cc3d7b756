/*
 * Reads the board post deletion answer off the main thread and posts CancellaPostRunnable to the
 * main looper in both callbacks; an unparsable body and a network failure both reach it as a null
 * esito.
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
 * Answer of DELPOSTBACHECA for the post at fragment.indice, read as Esito.
 */
class CancellaPostCallback(val fragment: Fragment_dettaglio_scuola_bacheca) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        // Parse errors are swallowed here so that a malformed body still produces a UI update.
        val esito = try {
            GsonBuilder().create().fromJson(json, Esito::class.java)
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post(CancellaPostRunnable(this, esito))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(CancellaPostRunnable(this, null))
    }
}
