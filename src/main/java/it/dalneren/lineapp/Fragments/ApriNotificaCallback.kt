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
 * Answer to the comment load of a notification's post (tipo 1), report (2) or forecast (3),
 * parsed as Commenti. A failure or a non-2xx answer gives null.
 */
class ApriNotificaCallback(val fragment: Fragment_news_notifiche, val tipo: Int) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val commenti: Commenti? =
            if (response.isSuccessful) GsonBuilder().create().fromJson(json, Commenti::class.java) else null
        Handler(Looper.getMainLooper()).post(ApriNotificaRunnable(this, commenti))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(ApriNotificaRunnable(this, null))
    }
}
