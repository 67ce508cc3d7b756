/*
 * Moves the notifications answer from the OkHttp worker thread to the main looper: both onResponse
 * and onFailure end by posting a GetNotificheRunnable, which is the only part that touches the
 * views.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.NotificheCommunity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer to GETNOTIFICHE, parsed as NotificheCommunity{dati}. A failure or a non-2xx answer gives
 * null.
 */
class GetNotificheCallback(val fragment: Fragment_news_notifiche) : Callback {

    override fun onResponse(call: Call, response: Response) {
        // The body is read before the status is checked, so it is consumed whether or not the
        // answer is parsed.
        val json = response.body?.string()
        val notifiche: NotificheCommunity? =
            if (response.isSuccessful) GsonBuilder().create().fromJson(json, NotificheCommunity::class.java) else null
        Handler(Looper.getMainLooper()).post(GetNotificheRunnable(this, notifiche))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(GetNotificheRunnable(this, null))
    }
}
