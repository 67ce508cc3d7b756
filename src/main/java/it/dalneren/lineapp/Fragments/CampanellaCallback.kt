/*
 * Runs on OkHttp's worker thread and sends the outcome of the dashboard's bell request to the main
 * looper: CampanellaRunnable when the call succeeded with esito "1", DashFailureRunnable for any
 * other answer or a network failure.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Esito

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CampanellaCallback(val fragment: Fragment_dashboard) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        // A body that does not parse as Esito is caught and becomes null, which takes the failure
        // branch.
        val esito = try {
            GsonBuilder().create().fromJson(json, Esito::class.java)
        } catch (e: Exception) {
            null
        }
        if (response.isSuccessful && esito?.esito == "1")
            Handler(Looper.getMainLooper()).post(CampanellaRunnable(this))
        else
            Handler(Looper.getMainLooper()).post(DashFailureRunnable(fragment))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(DashFailureRunnable(fragment))
    }
}
