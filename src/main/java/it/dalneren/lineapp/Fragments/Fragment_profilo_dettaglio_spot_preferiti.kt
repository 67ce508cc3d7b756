/*
 * Shows a given list of Spot in a dialog, as a vertical RecyclerView whose SpotsPrefritiAdapter
 * gets this fragment as its ListenerType. The host activity is captured in onAttach and used for
 * the layout manager and for fragment transactions, so it must be attached before onCreateView
 * runs. The back button pops the activity's back stack and closes the dialog. A SpotMeteoListener
 * call opens Fragment_dettaglio_spot for that spot in the main frame. The school and user
 * callbacks do nothing.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.SpotsPrefritiAdapter
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.Model.UtenteSeguito
import it.dalneren.lineapp.R

class Fragment_profilo_dettaglio_spot_preferiti(var spot: List<Spot>) : DialogFragment(), ListenerType {

    /**
     * Set in onAttach. Reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var context: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not an AppCompatActivity makes this cast throw ClassCastException.
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(
            R.layout.fragment_profilo_dettaglio_spot_preferiti,
            container, false
        )

        // The no-results text stays visible only for an empty list. With 3 spots it is set to
        // GONE.
        if (spot.size > 0) {
            view.findViewById<TextView>(R.id.textview_noresults_spot_preferiti).visibility =
                View.GONE
        }

        view.findViewById<ImageButton>(R.id.image_button_indietro_spot_seguiti)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Pops the activity's latest back-stack entry first, then dismiss closes this
                    // dialog.
                    context.supportFragmentManager.popBackStack()
                    dismiss()
                }
            })

        view.findViewById<RecyclerView>(R.id.recycler_view_spot_preferiti_dettaglio_profilo).layoutManager =
            LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view_spot_preferiti_dettaglio_profilo).adapter =
            SpotsPrefritiAdapter(spot, this)
        return view
    }

    override fun SpotMeteoListener(spot: Spot) {
        val fragment: Fragment = Fragment_dettaglio_spot(spot.id)
        val fragmentManager: FragmentManager = context.supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        // The order is enter, exit, popEnter, popExit, so the right-slide pair plays when the back
        // stack is popped.
        fragmentTransaction.setCustomAnimations(
            R.anim.fragment_slide_left_enter,
            R.anim.fragment_slide_left_exit,
            R.anim.fragment_slide_right_enter,
            R.anim.fragment_slide_right_exit
        )
        // Replaces the activity's main frame and records the step on the back stack, so Back
        // returns to the previous content.
        fragmentTransaction.replace(R.id.frame_layout_main, fragment).addToBackStack(null).commit()
    }

    override fun ScuolaListener(scuola: Scuola) {

    }

    override fun UtenteSeguitoListener(utenteSeguito: UtenteSeguito) {

    }

    override fun UtenteSelezionatoListener(utenteSeguito: UtenteSeguito) {

    }

    /**
     * DialogFragment uses this style when it builds the dialog window.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
}
