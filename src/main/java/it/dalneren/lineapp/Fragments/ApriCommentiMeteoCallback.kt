/*
 * Loads the comments of a report or forecast chosen in the school's meteo tab. The answer is
 * parsed on OkHttp's thread, then exactly one runnable goes to the main thread, carrying this
 * callback so it can reach the fragment and the segnalazione.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.Model.Segnalazione

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of GETCOMMENTISEGNALAZIONE / GETCOMMENTIPREVISIONE for a row of the school's surf-report
 * tab: ApriCommentiResponseRunnable opens the comments, ApriCommentiFailureRunnable reports a
 * failure.
 */
class ApriCommentiMeteoCallback(val fragment: Fragment_dettaglio_scuola_meteo, val segnalazione: Segnalazione) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val commenti = try {
            GsonBuilder().create().fromJson(json, Commenti::class.java)
        } catch (e: Exception) {
            null
        }
        // Malformed JSON and a missing body both end as null and take the failure path.
        if (commenti == null) {
            Handler(Looper.getMainLooper()).post(ApriCommentiFailureRunnable(this))
            // Returning here keeps the success runnable from being posted as well.
            return
        }
        Handler(Looper.getMainLooper()).post(ApriCommentiResponseRunnable(this, commenti))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(ApriCommentiFailureRunnable(this))
    }
}
