package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ImageButton

import it.dalneren.lineapp.R

/**
 * When the comment field of the post or forecast screen gains focus, its send button (and on the
 * post screen the cancel button) appear. Losing focus leaves them as they are.
 */
class CommentoFocusListener(private val view: View) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            view.findViewById<ImageButton>(R.id.button_invia_commento_generico)?.visibility = View.VISIBLE
            view.findViewById<ImageButton>(R.id.button_annulla_commento_generico)?.visibility = View.VISIBLE
            view.findViewById<ImageButton>(R.id.button_invia_commento_previsione)?.visibility = View.VISIBLE
        }
    }
}
