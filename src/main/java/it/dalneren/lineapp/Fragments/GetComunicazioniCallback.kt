/*
 * Parses the answer on OkHttp's background thread and posts it to the main thread, or posts null
 * when there is nothing to read.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.MoreAttivita

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of GETDASHBOARDCOMUNICAZIONI: GetComunicazioniRunnable lists the activities, or toasts
 * the request error when there is no answer to read.
 */
class GetComunicazioniCallback(val fragment: Fragment_dashboard_more, val view: View) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        // Unreadable or missing JSON gives null, which is handled like a network failure.
        val dati = try {
            GsonBuilder().create().fromJson(json, MoreAttivita::class.java)
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post(GetComunicazioniRunnable(this, dati))
    }

    override fun onFailure(call: Call, e: IOException) {
        // Failures are posted too, so the runnable can hide the progress bar and show the error.
        Handler(Looper.getMainLooper()).post(GetComunicazioniRunnable(this, null))
    }
}
