package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.Model.DatiRicerca
import it.dalneren.lineapp.Model.RisultatiRicerca

import java.io.IOException


import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles the answer of the spot list request of Fragment_spot_tutti_testo. A plain query
 * (QUERYSPOT) answers Dati, cached in Fragment_spot.datiSpot for "vicini" and in datiSpotSeguiti
 * for any other preset; a text search (RICERCASPOT) answers DatiRicerca, whose locale[i] and
 * spots[i] become the sections of Fragment_spot.risultatiRicerca.
 */
class SpotsCallback(val fragment: Fragment_spot_tutti_testo) : Callback {

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val gson = GsonBuilder().create()
        var esito: String?
        val handler = Handler(Looper.getMainLooper())

        // The endpoint was picked from the same condition in getSpots.
        if (fragment.filtri.isEmptySearchString()) {
            val dati = gson.fromJson(jsonData, Dati::class.java)
            esito = dati?.esito
            if (esito == "1") {
                if (fragment.preset == "vicini") Fragment_spot.datiSpot = dati
                else Fragment_spot.datiSpotSeguiti = dati
            }
            handler.post(SpotsResponseRunnable(this, esito))
        } else {
            val ricerca = gson.fromJson(jsonData, DatiRicerca::class.java)
            esito = ricerca?.esito
            val risultati = ArrayList<RisultatiRicerca>()
            if (esito == "1" && ricerca.locale != null) {
                // locale and spots are parallel lists: section i pairs locale[i] with spots[i].
                for (i in ricerca.locale.indices) {
                    risultati.add(RisultatiRicerca(ricerca.esito, ricerca.locale[i], ricerca.spots[i]))
                }
            }
            handler.post(RicercaSpotsResponseRunnable(this, esito, risultati))
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(SpotsFailureRunnable(this))
    }
}
