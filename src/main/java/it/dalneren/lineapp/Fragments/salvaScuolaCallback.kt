/*
 * Reads the answer to the new-school save as EsitoAddScuola, which also carries the id given to
 * the school, and posts SalvaScuolaRunnable on the main thread. A body Gson rejects and a network
 * failure both arrive as null.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.EsitoAddScuola
import it.dalneren.lineapp.UtilityClass.DisabilitaPulsanti

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of SETSCUOLA: EsitoAddScuola {esito, reason, id} with the new school's id.
 */
class salvaScuolaCallback(val fragment: Fragment_aggiungi_scuola, val pulsanti: DisabilitaPulsanti) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val esito = try {
            GsonBuilder().create().fromJson(json, EsitoAddScuola::class.java)
        } catch (e: Exception) {
            null
        }
        // Posting to the main looper lets the runnable update views.
        Handler(Looper.getMainLooper()).post(SalvaScuolaRunnable(this, esito))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(SalvaScuolaRunnable(this, null))
    }
}
