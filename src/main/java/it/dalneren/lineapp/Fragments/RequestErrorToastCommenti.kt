/*
 * Shows a short toast with the request_error text, using the activity context of the fragment held
 * by the comments callback.
 */
package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.R

class RequestErrorToastCommenti(private val callback: ApriCommentiBachecaCallback): Runnable {
    override fun run() {
        Toast.makeText(
            callback.fragment.context,
            callback.fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT
        ).show()
    }
}
