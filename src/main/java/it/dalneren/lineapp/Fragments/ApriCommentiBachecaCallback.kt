/*
 * Loads a board post's comments and parses them off the main thread, then posts one of two
 * runnables to the main looper, where the fragment's views may be touched. Each runnable gets this
 * callback, so it can reach the fragment and the post.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Commenti

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of GETCOMMENTIPOSTBACHECASPOT for a post of the school board: ShowCommentiRunnable opens
 * its comments, RequestErrorToastCommenti reports a failure.
 */
class ApriCommentiBachecaCallback(val fragment: Fragment_dettaglio_scuola_bacheca, val bacheca: Bacheca) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val commenti = try {
            GsonBuilder().create().fromJson(json, Commenti::class.java)
        } catch (e: Exception) {
            null
        }
        // A missing or unparsable body leaves commenti null, and that is handled the same as a
        // failed request.
        if (commenti == null)
            Handler(Looper.getMainLooper()).post(RequestErrorToastCommenti(this))
        else
            Handler(Looper.getMainLooper()).post(ShowCommentiRunnable(this, commenti))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(RequestErrorToastCommenti(this))
    }
}
