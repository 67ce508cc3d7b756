/*
 * Reads the answer to the logo update of an existing school as Esito and posts
 * ModificaLogoRunnable on the main thread. A body that is not valid Esito JSON and a failed
 * request both arrive there as null.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.UtilityClass.DisabilitaPulsanti

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of SETSCUOLAIMMAGINE (the new logo of an existing school), read as Esito.
 */
class modificaLogoCallback(val fragment: Fragment_aggiungi_scuola, val pulsanti: DisabilitaPulsanti) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val esito = try {
            GsonBuilder().create().fromJson(json, Esito::class.java)
        } catch (e: Exception) {
            null
        }
        // OkHttp calls onResponse on a background thread, so the result is posted to the main
        // looper before any view is touched.
        Handler(Looper.getMainLooper()).post(ModificaLogoRunnable(this, esito))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(ModificaLogoRunnable(this, null))
    }
}
