/*
 * Loads the spot's board posts and lets the fragment draw them on the main thread through
 * BachecaSpotResponseRunnable, which uses the view given to this callback.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.PostBacheca

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles GETBACHECASPOT for the spot's board tab: {bacheca:[Bacheca]}.
 */
class BachecaSpotCallback(val fragment: Fragment_dettaglio_spot_bacheca, val view: View) : Callback {

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val dati = try {
            GsonBuilder().create().fromJson(jsonData, PostBacheca::class.java)
        } catch (e: Exception) {
            null
        }
        // A parse failure posts a null dati with fallita false, so mostraBacheca receives null and
        // erroreRichiesta is not called.
        Handler(Looper.getMainLooper()).post(BachecaSpotResponseRunnable(this, dati))
    }

    override fun onFailure(call: Call, e: IOException) {
        // Only a transport failure sets fallita, which chooses erroreRichiesta.
        Handler(Looper.getMainLooper()).post(BachecaSpotResponseRunnable(this, null, true))
    }
}

/**
 * fallita defaults to false for a received answer; true picks the error path over drawing the
 * list.
 */
internal class BachecaSpotResponseRunnable(
    private val callback: BachecaSpotCallback,
    private val dati: PostBacheca?,
    private val fallita: Boolean = false
) : Runnable {
    override fun run() {
        // The tab may have been left before the answer came.
        if (!callback.fragment.isAdded) return
        if (fallita) callback.fragment.erroreRichiesta(callback.view)
        else callback.fragment.mostraBacheca(callback.view, dati?.bacheca)
    }
}
