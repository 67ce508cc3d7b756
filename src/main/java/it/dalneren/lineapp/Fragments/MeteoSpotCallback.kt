package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Meteo

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Parses the forecast of the spot (GETMETEOSPOT with preset "generale") into Meteo: one
 * PrevisioniGiornaliere per day, each with its eight three-hour bands. rootView is the general
 * tab's view the runnables fill.
 */
class MeteoSpotCallback(val fragment: Fragment_dettaglio_spot_generale, val rootView: View) : Callback {

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val meteo = GsonBuilder().create().fromJson(jsonData, Meteo::class.java)
        val handler = Handler(Looper.getMainLooper())
        handler.post(MeteoSpotResponseRunnable(this, meteo))
    }

    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(MeteoSpotFailureRunnable(this))
    }
}
