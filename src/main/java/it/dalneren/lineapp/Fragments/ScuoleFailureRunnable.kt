/*
 * Posted by ScuoleCallback on a network failure or an unreadable answer, on the main thread.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.dalneren.lineapp.R

/**
 * The schools request failed: the spinners stop and the request error is shown.
 */
class ScuoleFailureRunnable(private val callback: ScuoleCallback) : Runnable {
    override fun run() {
        // With no view the screen's layout is gone, so nothing is shown and the cached schools
        // stay as they were.
        val view = callback.fragment.view ?: return
        view.findViewById<ProgressBar>(R.id.progress_bar_attivita_scuole).visibility = View.GONE
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_scuole).isRefreshing = false
        Toast.makeText(callback.fragment.context, callback.fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
