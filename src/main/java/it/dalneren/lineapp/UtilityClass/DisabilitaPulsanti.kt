/*
 * Holds a button, a progress layout and its label, and switches them between busy, idle and
 * disabled looks.
 */
package it.dalneren.lineapp.UtilityClass

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import it.dalneren.lineapp.R

class DisabilitaPulsanti(var button: Button?, var layout: LinearLayout, var textView: TextView) {

    /**
     * The button may be null, and then each call is skipped. Nothing here enables it again.
     */
    fun disabilita() {
        button?.isEnabled = false
        button?.setTextColor(Color.WHITE)
        button?.setBackgroundResource(R.drawable.btn_disabled)

    }

    fun progress(mostra: Boolean, testoOperazione: String) {
        if (mostra) {
            layout.visibility = View.VISIBLE
            textView.text = testoOperazione
        } else {
            layout.visibility = View.GONE
        }
    }

    fun cambiaTestoOperazione(testo: String) {
        textView.text = testo
    }
}
