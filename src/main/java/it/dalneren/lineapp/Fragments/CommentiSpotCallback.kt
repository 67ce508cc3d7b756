package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles the comments of a report, forecast or post of the spot tabs: the answer is parsed into
 * Commenti and handed, on the main looper, to apri, which opens the comment screen.
 */
class CommentiSpotCallback(val fragment: Fragment, val apri: (Commenti) -> Unit) : Callback {

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val commenti = try {
            GsonBuilder().create().fromJson(jsonData, Commenti::class.java)
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post {
            if (!fragment.isAdded) return@post
            if (commenti == null) errore() else apri(commenti)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post {
            if (fragment.isAdded) errore()
        }
    }

    private fun errore() {
        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
