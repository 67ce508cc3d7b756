package it.dalneren.lineapp.Fragments

import it.dalneren.lineapp.Model.Dashboard

/**
 * Draws fresh dashboard data; ricarica = true also stores avatar, coach flag and external token.
 */
class GetDashRunnable(private val callback: GetDashCallback, private val dati: Dashboard) : Runnable {
    override fun run() {
        // The answer may arrive after the user has left the dashboard.
        if (callback.fragment.view == null) return
        callback.fragment.setUI(dati, true)
    }
}
