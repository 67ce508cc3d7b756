/*
 * Parses the getbrevetti answer on OkHttp's background thread and hands the result, or null on
 * failure, to GetBrevettiRunnable on the main thread.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Brevetti

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Reads getbrevetti ({esito, dati: [Brevetto]}) and posts the list to Fragment_brevetti.
 */
class GetBrevettiCallback(val fragment: Fragment_brevetti) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        // A missing body or malformed JSON yields null, the same as a network failure.
        val brevetti: Brevetti? = try {
            GsonBuilder().create().fromJson(jsonData, Brevetti::class.java)
        } catch (e: Exception) {
            null
        }
        // The UI may only be touched on the main thread.
        val handler = Handler(Looper.getMainLooper())
        handler.post(GetBrevettiRunnable(fragment, brevetti))
    }

    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(GetBrevettiRunnable(fragment, null))
    }
}
