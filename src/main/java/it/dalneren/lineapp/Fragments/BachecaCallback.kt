/*
 * Downloads a school's board posts and hands them to BachecaRunnable on the main thread, which
 * fills the fragment's list and adapter.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.PostBacheca

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of GETBACHECASPOT for a school: PostBacheca {bacheca:[Bacheca]}.
 */
class BachecaCallback(val fragment: Fragment_dettaglio_scuola_bacheca) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val dati = try {
            GsonBuilder().create().fromJson(json, PostBacheca::class.java)
        } catch (e: Exception) {
            null
        }
        // An answer without a bacheca list is passed as null, so the runnable shows the error
        // instead of an empty board.
        Handler(Looper.getMainLooper()).post(BachecaRunnable(this, if (dati?.bacheca == null) null else dati))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(BachecaRunnable(this, null))
    }
}
