/*
 * Shows the request-error toast using the context of the fragment held by the
 * SalvaPrevisioneCallback.
 */
package it.dalneren.lineapp.Fragments

import android.widget.Toast
import it.dalneren.lineapp.R

class SalvaPrevisioneFailureRunnable(private val callback: SalvaPrevisioneCallback) : Runnable {
    override fun run() {
        Toast.makeText(callback.fragment.context, callback.fragment.context!!.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
