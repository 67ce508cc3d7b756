/*
 * Shows the privacy policy layout as it is; the only code wires a back button that pops the
 * fragment back stack.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import it.dalneren.lineapp.R

/**
 * The privacy policy, opened from the profile section.
 */
class Fragment_profilo_privacy : Fragment() {

    /**
     * Set in onAttach; the cast requires the host to be an AppCompatActivity.
     */
    lateinit var context: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_profilo_privacy, container, false)
        rootView.findViewById<ImageButton>(R.id.image_button_indietro_privacy).setOnClickListener {
            // Returns to the screen below this one on the back stack.
            context.supportFragmentManager.popBackStack()
        }
        return rootView
    }
}
