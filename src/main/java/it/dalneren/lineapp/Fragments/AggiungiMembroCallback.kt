/*
 * Parses the answer to a school-member save, edit or removal on OkHttp's thread, then hands the
 * Esito, or null, to AggiungiMembroRunnable on the main thread, which re-enables the buttons.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.UtilityClass.DisabilitaPulsanti

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of SETMEMBROSCUOLA, MODMEMBROSCUOLA or (rimosso) DELMEMBROSCUOLA, read as Esito.
 */
class AggiungiMembroCallback(
    val fragment: Fragment_aggiungi_membro_scuola,
    val pulsanti: DisabilitaPulsanti,
    val rimosso: Boolean
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        // A body that is not valid JSON gives null instead of an exception, so the runnable shows
        // the request error.
        val esito = try {
            GsonBuilder().create().fromJson(json, Esito::class.java)
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post(AggiungiMembroRunnable(this, esito))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(AggiungiMembroRunnable(this, null))
    }
}
