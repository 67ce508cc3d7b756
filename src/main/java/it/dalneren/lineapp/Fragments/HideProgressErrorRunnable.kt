/*
 * Runs through the handler when loading comments fails: it hides the comments progress bar in the
 * callback's view and shows a short request-error toast.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import it.dalneren.lineapp.R

internal class HideProgressErrorRunnable(private val callback: CaricaCommentiCallback) : Runnable {
    override fun run() {
        val progressBar: ProgressBar = callback.view.findViewById(R.id.progress_bar_commenti_gallery)
        progressBar.visibility = View.GONE
        Toast.makeText(callback.fragment.context, callback.fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
