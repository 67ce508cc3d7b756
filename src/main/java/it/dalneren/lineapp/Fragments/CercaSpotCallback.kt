/*
 * Parses the spot lookup off the main thread into RicercaSpot and hands the result to
 * CercaSpotRunnable on the main looper; parse errors and network failures both arrive as null,
 * which the runnable reports as a request error.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.RicercaSpot

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of QUERYSPOT for the school's home spot: RicercaSpot {dati: Spot}. CercaSpotRunnable
 * opens the spot.
 */
class CercaSpotCallback(val fragment: Fragment_dettaglio_scuola_scuola) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val risultato = try {
            GsonBuilder().create().fromJson(json, RicercaSpot::class.java)
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post(CercaSpotRunnable(this, risultato))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(CercaSpotRunnable(this, null))
    }
}
