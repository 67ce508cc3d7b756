package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.RicercaSpot

import java.io.IOException


import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles the answer of QUERYSPOT by id for the spot detail: {dati: Spot} is parsed into
 * RicercaSpot and handed to GetSpotResponseRunnable, which builds the header and tabs in view.
 */
class GetSpotCallback(private val fragment: Fragment_dettaglio_spot, private val view: View) : Callback {

    fun getFragment(): Fragment_dettaglio_spot {
        return fragment
    }

    fun getView(): View {
        return view
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val handler = Handler(Looper.getMainLooper())
        val ricerca = try {
            GsonBuilder().create().fromJson(jsonData, RicercaSpot::class.java)
        } catch (e: Exception) {
            null
        }
        // An answer without the spot (unknown id, error answer) is shown as a failed request.
        @Suppress("SENSELESS_COMPARISON")
        if (ricerca == null || ricerca.dati == null) {
            handler.post(GetSpotFailureRunnable(this))
            return
        }
        handler.post(GetSpotResponseRunnable(this, ricerca))
    }

    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(GetSpotFailureRunnable(this))
    }
}
