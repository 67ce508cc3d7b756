/*
 * Shows a short request-error toast in the fragment's context; CancellaCommentoCallback posts it
 * to the main looper when deletion fails.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.widget.Toast

import it.dalneren.lineapp.R

internal class CancellaCommentoFailureRunnable(private val callback: CancellaCommentoCallback) : Runnable {
    override fun run() {
        Toast.makeText(
                callback.fragment.context,
                callback.fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT
        ).show()
    }
}
