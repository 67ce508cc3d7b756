/*
 * Parses the showcase answer on the OkHttp thread and posts GetVetrinaResponseRunnable when a
 * vetrina list came back, or GetVetrinaFailureRunnable for a network error, an unreadable body or
 * a missing list.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.ElementiVetrina

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of GETVETRINA: the showcase posts under "vetrina".
 */
class GetVetrinaCallback(val fragment: Fragment_attivita_vetrina) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val gson = GsonBuilder().create()
        val dati = try {
            gson.fromJson(json, ElementiVetrina::class.java)
        } catch (e: Exception) {
            null
        }
        // An empty list still counts as success; only a missing one is a failure, so the response
        // runnable can show the no-results text.
        if (dati?.vetrina == null)
            Handler(Looper.getMainLooper()).post(GetVetrinaFailureRunnable(this))
        else
            Handler(Looper.getMainLooper()).post(GetVetrinaResponseRunnable(this, dati))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(GetVetrinaFailureRunnable(this))
    }
}
