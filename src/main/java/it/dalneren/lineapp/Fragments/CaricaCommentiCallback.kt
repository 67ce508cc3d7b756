/*
 * Parses the server's JSON reply with Gson into the fragment's nuoviCommenti and reverses its
 * order. It then creates or refreshes the fragment's CommentoAdapter. View changes are posted to
 * the supplied handler: UpdateCommentiViewRunnable on a response, HideProgressErrorRunnable on
 * failure. Both read the fragment and view through this object.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.view.View

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Adapter.CommentoAdapter
import it.dalneren.lineapp.Model.Commenti

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CaricaCommentiCallback(
    val fragment: Fragment_commento_foto_gallery,
    val handler: Handler,
    val view: View
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val jsonResponse = response.body?.string()
        val gson: Gson = GsonBuilder().create()
        fragment.nuoviCommenti = gson.fromJson(jsonResponse, Commenti::class.java)
        this.fragment.nuoviCommenti.commenti = this.fragment.nuoviCommenti.commenti.asReversed()

        if (this.fragment.nuoviCommenti.commenti != null) {
            // The adapter is built only on the first load; later loads pass the new list to
            // update.
            if (this.fragment.adapter == null) {
                this.fragment.adapter = CommentoAdapter(this.fragment.nuoviCommenti.commenti, this.fragment, true)
            } else {
                this.fragment.adapter?.update(this.fragment.nuoviCommenti.commenti)
            }
        }

        this.handler.post(UpdateCommentiViewRunnable(this))
    }

    override fun onFailure(call: Call, e: IOException) {
        this.handler.post(HideProgressErrorRunnable(this))
    }
}
