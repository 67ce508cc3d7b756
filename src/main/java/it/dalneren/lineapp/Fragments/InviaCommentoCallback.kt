package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.view.View

import androidx.fragment.app.Fragment

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer to a new comment on a post (Fragment_commento_generico) or on a forecast
 * (Fragment_commento_previsione). The answer body is not read: any HTTP success counts the
 * comment, resets the input and reloads the list on the handler's (main) thread.
 */
class InviaCommentoCallback(val fragment: Fragment, val handler: Handler, val view: View) : Callback {

    /**
     * The forecast screen passes the view before the handler.
     */
    constructor(fragment: Fragment_commento_previsione, view: View, handler: Handler) : this(fragment, handler, view)

    override fun onResponse(call: Call, response: Response) {
        val riuscito = response.isSuccessful
        response.close()
        handler.post(AggiornaDopoCommentoRunnable(fragment, view, riuscito, 1))
    }

    override fun onFailure(call: Call, e: IOException) {
        handler.post(AggiornaDopoCommentoRunnable(fragment, view, false, 1))
    }
}
