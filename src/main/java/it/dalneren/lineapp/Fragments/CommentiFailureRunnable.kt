package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.R

/**
 * The comments of a showcase post could not be loaded.
 */
class CommentiFailureRunnable(private val callback: CommentiCallback) : Runnable {
    override fun run() {
        if (!callback.fragment.isAdded) return
        Toast.makeText(
            callback.fragment.context,
            callback.fragment.context.getString(R.string.request_error),
            Toast.LENGTH_SHORT
        ).show()
    }
}
