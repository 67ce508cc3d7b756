package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.Fragment

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.RicercaSingolaScuola

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of QUERYSCUOLE for the school that published a post or report shown in a school tab
 * (bacheca or meteo): RicercaSingolaScuola {dati: Scuola}. ApriProfiloScuolaRunnable opens it.
 */
class ApriProfiloScuolaCallback(val fragment: Fragment) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val risultato = try {
            GsonBuilder().create().fromJson(json, RicercaSingolaScuola::class.java)
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post(ApriProfiloScuolaRunnable(this, risultato))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(ApriProfiloScuolaRunnable(this, null))
    }
}
