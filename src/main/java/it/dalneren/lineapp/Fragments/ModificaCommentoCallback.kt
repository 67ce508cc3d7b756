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
 * Answer to the edit of one of my comments on a post or a forecast: on success the input is reset
 * and the list reloaded, the comment count stays.
 */
class ModificaCommentoCallback(val fragment: Fragment, val view: View) : Callback {

    /**
     * The post screen passes only itself; its root view holds the input.
     */
    constructor(fragment: Fragment_commento_generico) : this(fragment, fragment.requireView())

    override fun onResponse(call: Call, response: Response) {
        val riuscito = response.isSuccessful
        response.close()
        Handler(Looper.getMainLooper()).post(AggiornaDopoCommentoRunnable(fragment, view, riuscito, 0))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(AggiornaDopoCommentoRunnable(fragment, view, false, 0))
    }
}
