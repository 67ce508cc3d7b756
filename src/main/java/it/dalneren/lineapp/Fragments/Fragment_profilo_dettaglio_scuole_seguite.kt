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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.ScuoleSeguiteAdapter
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.Model.UtenteSeguito
import it.dalneren.lineapp.R

class Fragment_profilo_dettaglio_scuole_seguite( var scuoleSeguite: List<Scuola>): DialogFragment(), ListenerType {

    lateinit var context: AppCompatActivity

    companion object {}

    /**
     * The host must be an AppCompatActivity, or this cast throws. Its fragment manager is used for
     * navigation below.
     */
    override fun onAttach(mContext: Context) {
        super.onAttach(mContext)
        this.context = mContext as AppCompatActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {



        val view=inflater.inflate(R.layout.fragment_profilo_dettaglio_scuole_seguite, container, false)


        // Pops the activity's back stack and also dismisses this dialog, so both are closed by one
        // tap.
        view.findViewById<ImageButton>(R.id.image_button_indietro_scuole_seguite).setOnClickListener {
            context.supportFragmentManager.popBackStack()
            dismiss()
        }

        view.findViewById<RecyclerView>(R.id.recycler_view_scuole_seguite_dettaglio_profilo).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view_scuole_seguite_dettaglio_profilo).adapter = ScuoleSeguiteAdapter(this.scuoleSeguite, this)

        // The no-results text is hidden only when at least one school is present. An empty list
        // leaves it as the layout defines it.
        if(scuoleSeguite.size>0){
            view.findViewById<TextView>(R.id.textview_noresults_scuole_seguite).visibility=TextView.GONE
        }


        return view
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun ScuolaListener(mScuola: Scuola) {
            // The school detail replaces the main frame and goes on the back stack, so back
            // returns here. This dialog is not dismissed when a school is opened.
            val fragment: Fragment = fragment_dettaglio_scuola(mScuola.id)
            val fragmentManager = context.supportFragmentManager
            fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                .replace(R.id.frame_layout_main, fragment)
                .addToBackStack(null).commit()
    }

    /**
     * Nothing happens for these events in this dialog.
     */
    override fun SpotMeteoListener(spot: Spot) {

    }

    override fun UtenteSeguitoListener(utenteSeguito: UtenteSeguito) {


    }

    override fun UtenteSelezionatoListener(utenteSeguito: UtenteSeguito) {

    }


}
