package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Commenti

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer to the comment load of the forecast screen (GETCOMMENTIPREVISIONE), parsed as Commenti;
 * the gallery's load is CaricaCommentiCallback. A failure or a non-2xx answer gives null.
 */
class CaricaCommentiPrevisioneCallback(val fragment: Fragment_commento_previsione, val view: View) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val jsonResponse = response.body?.string()
        val commenti: Commenti? = if (response.isSuccessful && !jsonResponse.isNullOrEmpty())
            GsonBuilder().create().fromJson(jsonResponse, Commenti::class.java)
        else null
        Handler(Looper.getMainLooper()).post(CaricaCommentiPrevisioneRunnable(this, commenti))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(CaricaCommentiPrevisioneRunnable(this, null))
    }
}
