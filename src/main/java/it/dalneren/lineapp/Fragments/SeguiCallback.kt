package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.widget.Button

import androidx.fragment.app.Fragment

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Dati

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of SETPREFERITO. The lists (schools, spots) already turned their row over before the
 * call, so the no-argument form only reads the answer. The school tabs pass their follow button:
 * on esito "1" SeguiResponseRunnable turns it and the follower count over.
 */
class SeguiCallback() : Callback {

    var fragment: Fragment? = null
    var button: Button? = null

    constructor(fragment: Fragment_dettaglio_scuola_bacheca, button: Button) : this() {
        this.fragment = fragment
        this.button = button
    }

    constructor(fragment: Fragment_dettaglio_scuola_meteo, button: Button) : this() {
        this.fragment = fragment
        this.button = button
    }

    constructor(fragment: Fragment_dettaglio_scuola_scuola, button: Button) : this() {
        this.fragment = fragment
        this.button = button
    }

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        if (fragment == null || button == null) return
        val dati = GsonBuilder().create().fromJson(json, Dati::class.java)
        if (dati?.esito == "1")
            Handler(Looper.getMainLooper()).post(SeguiResponseRunnable(this))
    }

    override fun onFailure(call: Call, e: IOException) {
        if (fragment != null)
            Handler(Looper.getMainLooper()).post(SeguiFailureRunnable(this))
    }
}
