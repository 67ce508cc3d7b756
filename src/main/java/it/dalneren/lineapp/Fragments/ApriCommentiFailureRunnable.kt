/*
 * Shows a short toast with the request_error string, using the context of the fragment held by the
 * given callback.
 */
package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.R

internal class ApriCommentiFailureRunnable(private val callback: ApriCommentiMeteoCallback):
    Runnable {
    override fun run() {
        Toast.makeText(
            callback.fragment.context,
            callback.fragment.context.getString(R.string.request_error),
            Toast.LENGTH_SHORT
        ).show()
    }
}
