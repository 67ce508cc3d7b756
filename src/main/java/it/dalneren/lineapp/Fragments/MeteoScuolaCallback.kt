/*
 * Parses the school's reports answer on the OkHttp thread and posts MeteoScuolaRunnable to the
 * main looper, passing null for a network failure, an unreadable body or an answer without the
 * segnalazioni list.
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
 * Answer of GETSEGNALAZIONISPOT for a school: Segnalazioni {segnalazioni:[Segnalazione]}, reports
 * and forecasts together (flag_previsione tells them apart).
 */
class MeteoScuolaCallback(val fragment: Fragment_dettaglio_scuola_meteo, val view: View) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val dati = try {
            GsonBuilder().create().fromJson(json, Segnalazioni::class.java)
        } catch (e: Exception) {
            null
        }
        // An empty list is passed on as data so the runnable shows the no-results text; only a
        // missing list becomes null.
        Handler(Looper.getMainLooper()).post(MeteoScuolaRunnable(this, if (dati?.segnalazioni == null) null else dati))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(MeteoScuolaRunnable(this, null))
    }
}
