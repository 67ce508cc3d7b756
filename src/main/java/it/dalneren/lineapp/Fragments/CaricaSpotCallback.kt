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
 * Answer of QUERYSPOT after a surf report was shared from the dashboard: CaricaSpotRunnable opens
 * the spot on its reports tab, where the new report shows.
 */
class CaricaSpotCallback(val fragment: Fragment_dashboard) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val risultato = try {
            GsonBuilder().create().fromJson(json, RicercaSpot::class.java)
        } catch (e: Exception) {
            null
        }
        if (risultato?.dati == null)
            Handler(Looper.getMainLooper()).post(DashFailureRunnable(fragment))
        else
            Handler(Looper.getMainLooper()).post(CaricaSpotRunnable(this, risultato))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(DashFailureRunnable(fragment))
    }
}
