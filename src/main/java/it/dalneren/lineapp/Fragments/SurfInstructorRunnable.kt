package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.Toast

import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences

/**
 * On esito "1" the new state is kept and the certificates row follows it; otherwise the switch
 * goes back to the stored state.
 */
internal class SurfInstructorRunnable(private val callback: SurfInstructorCallback, private val esito: String?) : Runnable {
    override fun run() {
        val fragment = callback.listener.fragment
        if (!fragment.isAdded) return
        val view = callback.listener.view
        if (esito == "1") {
            AppPreferences.flag_coach = callback.flagCoach
            view.findViewById<RelativeLayout>(R.id.layout_add_brevetto).visibility =
                if (callback.flagCoach == "0") View.GONE else View.VISIBLE
        } else {
            view.findViewById<Switch>(R.id.switch_surf_instructor).isChecked = callback.flagCoach != "1"
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
    }
}
