/*
 * Parses the country list on the OkHttp thread and posts it to RecuperaPaesiRunnable on the main
 * looper, which reads this callback's fragment, context and view.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.DatiPaesi

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Reads getcountries ({esito, dati: [Paese]}) and fills the country spinner of the edit screen.
 */
class RecuperaPaesiCallback(val fragment: Fragment_edit_profilo, val context: Context, val view: View) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        // Unreadable JSON becomes null, like a network failure, and the runnable then shows the
        // current country and only the request-error toast.
        val dati: DatiPaesi? = try {
            GsonBuilder().create().fromJson(jsonData, DatiPaesi::class.java)
        } catch (e: Exception) {
            null
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(RecuperaPaesiRunnable(this, dati))
    }

    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(RecuperaPaesiRunnable(this, null))
    }
}
