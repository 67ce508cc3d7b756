package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.DatiRicerca
import it.dalneren.lineapp.Model.RisultatiRicerca
import it.dalneren.lineapp.Model.Scuole

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of QUERYSCUOLE (a Scuole list under dati) or, while a search key is set, of RICERCASCUOLE
 * (sections: locale[i] is the header of spots[i]). The same test on the search key picks the
 * endpoint in getScuole and the shape here.
 */
class ScuoleCallback(val fragment: Fragment_attivita_scuole) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val gson = GsonBuilder().create()
        var scuole: Scuole? = null
        val risultati = arrayListOf<RisultatiRicerca>()
        try {
            if (Fragment_attivita.filtri.isEmptySearchString()) {
                scuole = gson.fromJson(json, Scuole::class.java)
            } else {
                val ricerca = gson.fromJson(json, DatiRicerca::class.java)
                if (ricerca?.locale != null) {
                    for (i in 0..ricerca.locale.size - 1)
                        risultati.add(RisultatiRicerca(ricerca.esito, ricerca.locale[i], ricerca.spots[i]))
                }
            }
        } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post(ScuoleFailureRunnable(this))
            return
        }
        Handler(Looper.getMainLooper()).post(ScuoleResponseRunnable(this, scuole, risultati))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(ScuoleFailureRunnable(this))
    }
}
