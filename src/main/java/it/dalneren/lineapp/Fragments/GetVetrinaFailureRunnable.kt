/*
 * Runs on the main thread after a failed showcase load and clears both the first-load progress bar
 * and the pull-to-refresh indicator before the toast.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.dalneren.lineapp.R

/**
 * The showcase request failed: the spinners stop and the request error is shown.
 */
class GetVetrinaFailureRunnable(private val callback: GetVetrinaCallback) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        // Nothing is touched when the fragment's view is gone, for example after the user has left
        // the page.
        val view = fragment.view ?: return
        view.findViewById<ProgressBar>(R.id.progress_bar_attivita_vetrina).visibility = View.GONE
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_vetrina).isRefreshing = false
        Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
