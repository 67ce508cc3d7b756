package it.dalneren.lineapp.Fragments

import android.content.Context
import android.widget.Toast

import it.dalneren.lineapp.R

/**
 * Shows a short request-error toast on the UI thread after a failed like request.
 */
internal class ImpostaLikeFailureRunnable(private val callback: ImpostaLikeCallback) : Runnable {
    override fun run() {
        Toast.makeText(
                callback.fragment.context_2 as Context,
                callback.fragment.context_2.getString(R.string.request_error), Toast.LENGTH_SHORT
        ).show()
    }
}
