package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Esito

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of SETDASHBOARDSETTINGS sent by salva(): SalvaRunnable closes the dialog and reloads the
 * dashboard when the server stored the settings, and toasts the request error otherwise.
 */
class SalvaCallback(val fragment: Fragment_dashboard_impostazioni) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val esito = try {
            GsonBuilder().create().fromJson(json, Esito::class.java)
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post(SalvaRunnable(this, response.isSuccessful && esito?.esito == "1"))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(SalvaRunnable(this, false))
    }
}
