package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar

import it.dalneren.lineapp.R

/**
 * Shows the send spinner of a comment screen (post or forecast) while a new comment is on its way.
 */
class InviaCommentoRunnable(private val view: View) : Runnable {
    override fun run() {
        view.findViewById<ProgressBar>(R.id.progress_bar_invia_commento)?.visibility = View.VISIBLE
    }
}
