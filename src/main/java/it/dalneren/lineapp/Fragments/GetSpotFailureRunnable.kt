/*
 * Shows a short toast with the request_error text, using the host activity of the detail fragment
 * that GetSpotCallback holds.
 */
package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.R

internal class GetSpotFailureRunnable(private val callback: GetSpotCallback) : Runnable {
    override fun run() {
        Toast.makeText(
            callback.getFragment().hostActivity,
            callback.getFragment().hostActivity.getString(R.string.request_error),
            Toast.LENGTH_SHORT
        ).show()
    }

}
