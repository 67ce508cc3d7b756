/*
 * On the main thread, after the bell request succeeded, hides the dashboard's notification button
 * if the fragment still has a view.
 */
package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.widget.AppCompatImageButton

import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.R

class CampanellaRunnable(private val callback: CampanellaCallback) : Runnable {
    override fun run() {
        // The cached dashboard must not bring the bell back either.
        MainActivity.datiDash?.profilo?.flag_dashboard_campanella = "0"
        callback.fragment.view?.findViewById<AppCompatImageButton>(R.id.image_button_notifica_dash)?.visibility = View.GONE
    }
}
