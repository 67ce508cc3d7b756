/*
 * Parses the post-comments answer into Commenti off the main thread, then posts GetPostRunnable,
 * or DashFailureRunnable when the request failed, the body could not be read or bacheca is empty.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Commenti

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of GETCOMMENTIPOSTBACHECASPOT for a post activity: the post is bacheca[0], and
 * GetPostRunnable opens it with its comments.
 */
class GetPostCallback(val fragment: Fragment_dashboard) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        // Any parse error becomes null, which the emptiness check below treats like an answer
        // without the post.
        val commenti = try {
            GsonBuilder().create().fromJson(json, Commenti::class.java)
        } catch (e: Exception) {
            null
        }
        if (commenti?.bacheca.isNullOrEmpty())
            Handler(Looper.getMainLooper()).post(DashFailureRunnable(fragment))
        else
            Handler(Looper.getMainLooper()).post(GetPostRunnable(this, commenti!!))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(DashFailureRunnable(fragment))
    }
}
