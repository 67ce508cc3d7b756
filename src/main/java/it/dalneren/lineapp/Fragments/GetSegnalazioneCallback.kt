/*
 * Parses the report or forecast comments answer into Commenti off the main thread; a failed
 * request, an unreadable body or an empty segnalazione list posts DashFailureRunnable, otherwise
 * GetSegnalazioneRunnable, which uses tipo to pick the screen.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Commenti

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer for a report (tipo "4") or forecast (tipo "5") activity: the item is segnalazione[0], and
 * GetSegnalazioneRunnable opens it with its comments.
 */
class GetSegnalazioneCallback(val fragment: Fragment_dashboard, val tipo: String) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val commenti = try {
            GsonBuilder().create().fromJson(json, Commenti::class.java)
        } catch (e: Exception) {
            null
        }
        // isNullOrEmpty is true for a null Commenti as well as an empty list, so past this check
        // commenti is non-null and segnalazione[0] exists for the runnable.
        if (commenti?.segnalazione.isNullOrEmpty())
            Handler(Looper.getMainLooper()).post(DashFailureRunnable(fragment))
        else
            Handler(Looper.getMainLooper()).post(GetSegnalazioneRunnable(this, commenti!!))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(DashFailureRunnable(fragment))
    }
}
