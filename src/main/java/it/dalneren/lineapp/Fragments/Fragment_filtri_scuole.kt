/*
 * Shows a dialog of on/off switches that edits a FiltriRicercaScuole and hands it back through
 * callBackListenerFiltriRicercaScuole. Each flag is a "1" or "0" string at a fixed index of one of
 * three lists: tipologia has 3 entries, caratteristiche 2 and attivita 5. onViewCreated first
 * copies the stored flags onto the switches with impostaFiltri, then attaches listeners that write
 * each switch change back into filtri. The dialog is not cancelable, so it closes only through its
 * buttons: close dismisses without calling the callback, apply sends filtri, and the reset text
 * sends a new all-"0" filtri.
 */
package it.dalneren.lineapp.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import it.dalneren.lineapp.Interfacce.CallBackListenerFiltriRicercaScuole
import it.dalneren.lineapp.Model.FiltriRicercaScuole
import it.dalneren.lineapp.R

class Fragment_filtri_scuole(var callBackListenerFiltriRicercaScuole:CallBackListenerFiltriRicercaScuole, var filtri: FiltriRicercaScuole):
    DialogFragment() {

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,

        ): View? {
        // Inflate the layout for this fragment
        isCancelable = false
        val rootView = inflater.inflate(R.layout.fragment_filtri_scuola, container, false)
        return rootView
    }

    /**
     * impostaFiltri has to run here rather than in onCreateView, because it reads the switches
     * through requireView(), which throws until onCreateView has returned the view. It also runs
     * before any listener is attached, so the switches it checks do not write back into filtri.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        impostaFiltri()
        val buttonCloseFiltriRicerca = view.findViewById<ImageButton>(R.id.button_chiudi_filtri_ricerca_scuola)
        // Closing sends nothing to the callback, and any switch changes already written into
        // filtri's lists stay there.
        buttonCloseFiltriRicerca.setOnClickListener {
            dismiss()
        }

        val buttonOKFiltriRicerca = requireView().findViewById<Button>(R.id.button_applica_filtri_ricerca_scuola)
        buttonOKFiltriRicerca.setOnClickListener{
            // Passes the same filtri instance whose lists the switch listeners have been updating.
            callBackListenerFiltriRicercaScuole.onDataReceived(filtri)
            dismiss()
        }

        val buttonCancellaFiltriRicercaScuole = requireView().findViewById<TextView>(R.id.textview_disabilita_filtri)
        buttonCancellaFiltriRicercaScuole.setOnClickListener{
            // Replaces filtri with a fresh object whose lists hold 3, 2 and 5 "0" entries, the
            // sizes that the indices below and in impostaFiltri expect, so every filter is
            // reported as off.
            filtri= FiltriRicercaScuole("", arrayListOf("0","0","0"), arrayListOf("0","0"), arrayListOf("0","0","0","0","0"))
            callBackListenerFiltriRicercaScuole.onDataReceived(filtri)
            dismiss()
        }

        // Each switch owns one index: surf, windsurf and kitesurf map to tipologia 0 to 2,
        // federazione and adaptivesurf to caratteristiche 0 and 1, and sup through surftraining to
        // attivita 0 to 4. Checking a switch writes "1" and unchecking it writes "0".
        requireView().findViewById<Switch>(R.id.switch_filtrascuola_surf).setOnCheckedChangeListener{buttonView, isChecked ->
            if (isChecked){
                filtri.tipologia[0]="1"
            }else{
                filtri.tipologia[0]="0"
            }
        }
        requireView().findViewById<Switch>(R.id.switch_filtrascuola_windsurf).setOnCheckedChangeListener{buttonView, isChecked ->
            if (isChecked){
                filtri.tipologia[1]="1"
            }else{
                filtri.tipologia[1]="0"
            }
        }
        requireView().findViewById<Switch>(R.id.switch_filtrascuola_kitesurf).setOnCheckedChangeListener{buttonView, isChecked ->
            if (isChecked){
                filtri.tipologia[2]="1"
            }else{
                filtri.tipologia[2]="0"
            }
        }

        requireView().findViewById<Switch>(R.id.switch_filtrascuola_federazione).setOnCheckedChangeListener{buttonView, isChecked ->
            if (isChecked){
                filtri.caratteristiche[0]="1"
            }else{
                filtri.caratteristiche[0]="0"
            }
        }
        requireView().findViewById<Switch>(R.id.switch_filtrascuola_adaptivesurf).setOnCheckedChangeListener{buttonView, isChecked ->
            if (isChecked){
                filtri.caratteristiche[1]="1"
            }else{
                filtri.caratteristiche[1]="0"
            }
        }

        requireView().findViewById<Switch>(R.id.switch_filtrascuola_sup).setOnCheckedChangeListener{buttonView, isChecked ->
            if (isChecked){
                filtri.attivita[0]="1"
            }else{
                filtri.attivita[0]="0"
            }
        }
        requireView().findViewById<Switch>(R.id.switch_filtrascuola_yoga).setOnCheckedChangeListener{buttonView, isChecked ->
            if (isChecked){
                filtri.attivita[1]="1"
            }else{
                filtri.attivita[1]="0"
            }
        }
        requireView().findViewById<Switch>(R.id.switch_filtrascuola_supyoga).setOnCheckedChangeListener{buttonView, isChecked ->
            if (isChecked){
                filtri.attivita[2]="1"
            }else{
                filtri.attivita[2]="0"
            }
        }
        requireView().findViewById<Switch>(R.id.switch_filtrascuola_surfskate).setOnCheckedChangeListener{buttonView, isChecked ->
            if (isChecked){
                filtri.attivita[3]="1"
            }else{
                filtri.attivita[3]="0"
            }
        }
        requireView().findViewById<Switch>(R.id.switch_filtrascuola_surftraining).setOnCheckedChangeListener{buttonView, isChecked ->
            if (isChecked){
                filtri.attivita[4]="1"
            }else{
                filtri.attivita[4]="0"
            }
        }


    }

    /**
     * Only turns switches on: a flag equal to "1" checks its switch, while "0" or any other value
     * leaves the switch in the state the layout gives it. For example, tipologia ["1","0","1"]
     * checks surf and kitesurf and leaves windsurf untouched.
     */
    private fun impostaFiltri() {

        if (filtri.tipologia[0]=="1"){
            val s = requireView().findViewById<Switch>(R.id.switch_filtrascuola_surf)
            s.isChecked=true
        }
        if (filtri.tipologia[1]=="1"){
            val s = requireView().findViewById<Switch>(R.id.switch_filtrascuola_windsurf)
            s.isChecked=true
        }
        if (filtri.tipologia[2]=="1"){
            val s = requireView().findViewById<Switch>(R.id.switch_filtrascuola_kitesurf)
            s.isChecked=true
        }

        if (filtri.caratteristiche[0]=="1"){
            val s = requireView().findViewById<Switch>(R.id.switch_filtrascuola_federazione)
            s.isChecked=true
        }
        if (filtri.caratteristiche[1]=="1"){
            val s = requireView().findViewById<Switch>(R.id.switch_filtrascuola_adaptivesurf)
            s.isChecked=true
        }


        if (filtri.attivita[0]=="1"){
            val s = requireView().findViewById<Switch>(R.id.switch_filtrascuola_sup)
            s.isChecked=true
        }
        if (filtri.attivita[1]=="1"){
            val s = requireView().findViewById<Switch>(R.id.switch_filtrascuola_yoga)
            s.isChecked=true
        }
        if (filtri.attivita[2]=="1"){
            val s = requireView().findViewById<Switch>(R.id.switch_filtrascuola_supyoga)
            s.isChecked=true
        }
        if (filtri.attivita[3]=="1"){
            val s = requireView().findViewById<Switch>(R.id.switch_filtrascuola_surfskate)
            s.isChecked=true
        }
        if (filtri.attivita[4]=="1"){
            val s = requireView().findViewById<Switch>(R.id.switch_filtrascuola_surftraining)
            s.isChecked=true
        }
    }
}
