package it.dalneren.lineapp.Fragments

import android.os.Handler

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Dashboard

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of GETDASHBOARD: the parsed Dashboard is kept in MainActivity.datiDash and drawn by
 * setUI on the main thread, through the handler the fragment passes in.
 */
class GetDashCallback(val fragment: Fragment_dashboard, val handler: Handler) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val dati = try {
            GsonBuilder().create().fromJson(json, Dashboard::class.java)
        } catch (e: Exception) {
            null
        }
        // an error answer (esito "0", e.g. an unknown user) carries no profile
        if (dati?.profilo == null) {
            handler.post(DashFailureRunnable(fragment))
            return
        }
        MainActivity.datiDash = dati
        handler.post(GetDashRunnable(this, dati))
    }

    override fun onFailure(call: Call, e: IOException) {
        handler.post(DashFailureRunnable(fragment))
    }
}
