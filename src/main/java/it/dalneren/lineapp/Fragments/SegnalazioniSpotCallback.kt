/*
 * Loads the spot's reports: the callback parses the body on the OkHttp thread and posts
 * SegnalazioniSpotResponseRunnable to the main looper, which passes the list to
 * mostraSegnalazioni, or calls erroreRichiesta when the call failed.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Segnalazioni

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles GETSEGNALAZIONISPOT for the spot's reports tab: {segnalazioni:[Segnalazione]}.
 */
class SegnalazioniSpotCallback(val fragment: Fragment_dettaglio_spot_segnalazioni, val view: View) : Callback {

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        // Unreadable JSON becomes null, which still goes to mostraSegnalazioni as a null list
        // rather than as an error; only a transport failure sets fallita.
        val segnalazioni = try {
            GsonBuilder().create().fromJson(jsonData, Segnalazioni::class.java)
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post(SegnalazioniSpotResponseRunnable(this, segnalazioni))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(SegnalazioniSpotResponseRunnable(this, null, true))
    }
}

/**
 * fallita defaults to false, so only onFailure has to pass it.
 */
internal class SegnalazioniSpotResponseRunnable(
    private val callback: SegnalazioniSpotCallback,
    private val segnalazioni: Segnalazioni?,
    private val fallita: Boolean = false
) : Runnable {
    override fun run() {
        // The tab may have been left before the answer came.
        if (!callback.fragment.isAdded) return
        if (fallita) callback.fragment.erroreRichiesta(callback.view)
        else callback.fragment.mostraSegnalazioni(callback.view, segnalazioni?.segnalazioni)
    }
}
