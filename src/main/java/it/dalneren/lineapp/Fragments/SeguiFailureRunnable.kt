package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.R

/**
 * The follow request of a school tab failed: the button keeps its state and the error is shown.
 */
class SeguiFailureRunnable(private val callback: SeguiCallback) : Runnable {
    override fun run() {
        val context = callback.fragment?.activity ?: return
        Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
