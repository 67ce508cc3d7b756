/*
 * Makes the comments progress bar in the given view visible; UpdateCommentiViewRunnable and
 * HideProgressErrorRunnable hide it again.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar

import it.dalneren.lineapp.R

internal class ShowProgressRunnable(private val view: View) : Runnable {
    override fun run() {
        val progressBar: ProgressBar = view.findViewById(R.id.progress_bar_commenti_gallery)
        progressBar.visibility = View.VISIBLE
    }
}
