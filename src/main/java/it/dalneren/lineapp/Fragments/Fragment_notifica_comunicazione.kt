package it.dalneren.lineapp.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import it.dalneren.lineapp.R

class Fragment_notifica_comunicazione (var testo: String) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {

        // Inflate the layout for this fragment
        val view= inflater.inflate(R.layout.fragment_notifica_comunicazione, container, false)

        view.findViewById<ImageButton>(R.id.button_chiudi_fragment_notifica_comunicazione).setOnClickListener(View.OnClickListener { dismiss() })


        // The text is split only when a '^' appears after the first character, so a leading '^'
        // leaves the whole text as the body. For example, "Title^Body" gives title "Title" and
        // body "Body". Any parts after a second '^' are not shown.
        if(testo.indexOf("^")>0){
            view.findViewById<TextView>(R.id.text_view_titolo_fragmnet_comunicazione).visibility=View.VISIBLE
            val stringa=testo.split("^")
            view.findViewById<TextView>(R.id.text_view_titolo_fragmnet_comunicazione).text=stringa[0]
            view.findViewById<TextView>(R.id.text_view_testo_fragmnet_comunicazione).text=stringa[1]
        }
        else{
            view.findViewById<TextView>(R.id.text_view_titolo_fragmnet_comunicazione).visibility=View.GONE
            view.findViewById<TextView>(R.id.text_view_testo_fragmnet_comunicazione).text=testo
        }


        return view
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }


}
