package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Dati

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer to SETPREVISIONE from Fragment_aggiungi_previsione, parsed as Dati: esito "1" means the
 * forecast is stored. Anything else, and a network failure, shows the request-error toast.
 */
class SalvaPrevisioneCallback(val fragment: Fragment_aggiungi_previsione) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val dati: Dati? = if (response.isSuccessful) GsonBuilder().create().fromJson(jsonData, Dati::class.java) else null
        val handler = Handler(Looper.getMainLooper())
        if (dati?.esito == "1") handler.post(SalvaPrevisioneResponseRunnable(this))
        else handler.post(SalvaPrevisioneFailureRunnable(this))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(SalvaPrevisioneFailureRunnable(this))
    }
}
