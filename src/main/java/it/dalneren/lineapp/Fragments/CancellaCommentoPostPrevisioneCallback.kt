package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.fragment.app.Fragment

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer to the delete of one of my comments on a post (Fragment_commento_generico) or a forecast
 * (Fragment_commento_previsione); the gallery's delete is CancellaCommentoCallback. On success the
 * comment count goes down by one and the list is reloaded.
 */
class CancellaCommentoPostPrevisioneCallback(val fragment: Fragment) : Callback {

    // taken when the request is made, on the main thread
    val view: View = fragment.requireView()

    override fun onResponse(call: Call, response: Response) {
        val riuscito = response.isSuccessful
        response.close()
        Handler(Looper.getMainLooper()).post(AggiornaDopoCommentoRunnable(fragment, view, riuscito, -1))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(AggiornaDopoCommentoRunnable(fragment, view, false, -1))
    }
}
