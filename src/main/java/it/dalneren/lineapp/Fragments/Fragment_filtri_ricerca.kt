/*
 * Shows a non-cancelable dialog that edits a FiltriRicerca object in place and hands it back
 * through CallbackListenerFiltriRicerca. When the view is created, the stored values are first
 * copied into the switches and smiley buttons. Listeners are then attached that write each UI
 * change straight back into filtri as string codes. Wave height, spot type and difficulty are
 * groups of mutually exclusive switches, the seabed switches are three independent flags, and the
 * five smileys act as a single choice that can be toggled off. The dialog closes only through its
 * close, apply or reset controls, and apply and reset both report filtri to the callback before
 * dismissing.
 */
package it.dalneren.lineapp.Fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import it.dalneren.lineapp.Interfacce.CallbackListenerFiltriRicerca
import it.dalneren.lineapp.Model.FiltriRicerca
import it.dalneren.lineapp.R

/**
 * filtri is a var because the reset action replaces it with a new object, while every other
 * handler mutates its fields, so the callback receives whatever instance filtri holds at the
 * moment of the click.
 */
class Fragment_filtri_ricerca(private val callbackListenerFiltriRicerca: CallbackListenerFiltriRicerca, var filtri: FiltriRicerca) : DialogFragment() {

    /**
     * Funzione invocata quando si avvia questo Fragment
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With cancelable turned off, back presses and taps outside the window do not dismiss the
        // dialog, so it ends only through the three click handlers set in onViewCreated.
        setCancelable(false)
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_filtri_ricerca, container, false)
    }

    /**
     * Restores the saved filters into the inflated layout and wires every control; all lookups go
     * through requireView(), so this relies on onCreateView having returned the view.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The order below matters: impostaFiltri pushes the saved values into the controls before
        // any listener exists, so its isChecked = true writes run no listener and cannot blank or
        // rewrite fields of filtri; moving that call after the listeners would make restoring a
        // switch reset other fields.
        super.onViewCreated(view, savedInstanceState)

        //imposto i vari filtri
        impostaFiltri()

        //quando clicco sulla x, esco
        requireView().findViewById<ImageButton>(R.id.button_chiudi_filtri_ricerca).setOnClickListener {
            // Closes without calling the callback; values already written into filtri by the
            // listeners below are not reverted here.
            this.dismiss()
        }

        //quando clicco sul tasto "Applica filtri"
        requireView().findViewById<Button>(R.id.button_applica_filtri_ricerca).setOnClickListener {
            // Sends the current filtri, including every edit made by the listeners below while the
            // dialog was open, then closes.
            callbackListenerFiltriRicerca.onDataReceived(filtri) //ritorno i filtri selezionati
            this.dismiss()
        }

        //quando clicco su "Disabilita tutti i filtri"
        requireView().findViewById<TextView>(R.id.textview_disabilita_filtri).setOnClickListener {
            // Builds a new FiltriRicerca from empty strings, a three-element array of "0" and a
            // final "0" rather than clearing fields one by one; the switches on screen are left as
            // they are because the dialog is dismissed right after.
            filtri = FiltriRicerca("","","", arrayOf("0","0","0"), "", "0") //azzero tutti i filtri
            // The callback gets this new object, not the instance that was passed to the
            // constructor.
            callbackListenerFiltriRicerca.onDataReceived(filtri) //ritorno i filtri selezionati
            this.dismiss()
        }

        //categoria 1 - surfabilita dello spot' - onda 0-1m
        val switchZeroUno = requireView().findViewById<Switch>(R.id.switch_onda_zero_uno)
        // Each exclusive switch first clears onda_surfabile, so turning the active switch off by
        // hand leaves the field as an empty string instead of its old code.
        switchZeroUno.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.onda_surfabile = ""
            if(isChecked) {
                val switchUnoDue = requireView().findViewById<Switch>(R.id.switch_onda_uno_due)
                // Unchecking a switch that is on fires that switch's own listener, which blanks
                // onda_surfabile; a switch that is already off fires nothing, because the listener
                // only runs on a real state change.
                switchUnoDue.isChecked = false
                val switchOltre2 = requireView().findViewById<Switch>(R.id.switch_onda_oltre_2)
                switchOltre2.isChecked = false
                //il valore va impostato dopo aver spento gli altri switch, i cui listener lo azzerano
                filtri.onda_surfabile = "0"
            }
        }
        //categoria 1 - surfabilita dello spot' - onda 1-2m
        val switchUnoDue = requireView().findViewById<Switch>(R.id.switch_onda_uno_due)
        // Same scheme as the 0-1m switch with code "1"; the code is written only after the two
        // sibling switches are off, since their listeners would blank it.
        switchUnoDue.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.onda_surfabile = ""
            if(isChecked) {
                val switchZeroUno = requireView().findViewById<Switch>(R.id.switch_onda_zero_uno)
                switchZeroUno.isChecked = false
                val switchOltre2 = requireView().findViewById<Switch>(R.id.switch_onda_oltre_2)
                switchOltre2.isChecked = false
                filtri.onda_surfabile = "1"
            }
        }
        //categoria 1 - surfabilita dello spot' - onda >2m
        val switchOltre2 = requireView().findViewById<Switch>(R.id.switch_onda_oltre_2)
        // Example: with 1-2m on (onda_surfabile "1"), checking >2m blanks the field, turns 1-2m
        // off (its listener blanks it again and stops), turns 0-1m off (already off, so no
        // callback), then stores "2".
        switchOltre2.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.onda_surfabile = ""
            if(isChecked) {
                val switchUnoDue = requireView().findViewById<Switch>(R.id.switch_onda_uno_due)
                switchUnoDue.isChecked = false
                val switchZeroUno = requireView().findViewById<Switch>(R.id.switch_onda_zero_uno)
                switchZeroUno.isChecked = false
                filtri.onda_surfabile = "2"
            }
        }

        //categoria 2 - tipologia spot - beach break
        val switchBb = requireView().findViewById<Switch>(R.id.switch_beach_break)
        // Spot type uses the same one-of-four scheme in tipologia_spot, with codes "0" beach
        // break, "1" point break, "2" reef and "3" river mouth, and the field is emptied when the
        // active switch is turned off.
        switchBb.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.tipologia_spot = ""
            if(isChecked) {
                val switchPb = requireView().findViewById<Switch>(R.id.switch_point_break)
                switchPb.isChecked = false
                val switchReef = requireView().findViewById<Switch>(R.id.switch_reef)
                switchReef.isChecked = false
                val switchFoce = requireView().findViewById<Switch>(R.id.switch_foce_fiume)
                switchFoce.isChecked = false
                // Set last so that the listeners of the three switches just turned off cannot
                // overwrite it.
                filtri.tipologia_spot = "0"
            }
        }
        //categoria 2 - tipologia spot - point break
        val switchPb = requireView().findViewById<Switch>(R.id.switch_point_break)
        switchPb.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.tipologia_spot = ""
            if(isChecked) {
                val switchBb = requireView().findViewById<Switch>(R.id.switch_beach_break)
                switchBb.isChecked = false
                val switchReef = requireView().findViewById<Switch>(R.id.switch_reef)
                switchReef.isChecked = false
                val switchFoce = requireView().findViewById<Switch>(R.id.switch_foce_fiume)
                switchFoce.isChecked = false
                filtri.tipologia_spot = "1"
            }
        }
        //categoria 2 - tipologia spot - reef
        val switchReef = requireView().findViewById<Switch>(R.id.switch_reef)
        switchReef.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.tipologia_spot = ""
            if(isChecked) {
                val switchPb = requireView().findViewById<Switch>(R.id.switch_point_break)
                switchPb.isChecked = false
                val switchBb = requireView().findViewById<Switch>(R.id.switch_beach_break)
                switchBb.isChecked = false
                val switchFoce = requireView().findViewById<Switch>(R.id.switch_foce_fiume)
                switchFoce.isChecked = false
                filtri.tipologia_spot = "2"
            }
        }
        //categoria 2 - tipologia spot - foce fiume
        val switchFoce = requireView().findViewById<Switch>(R.id.switch_foce_fiume)
        switchFoce.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.tipologia_spot = ""
            if(isChecked) {
                val switchPb = requireView().findViewById<Switch>(R.id.switch_point_break)
                switchPb.isChecked = false
                val switchReef = requireView().findViewById<Switch>(R.id.switch_reef)
                switchReef.isChecked = false
                val switchBb = requireView().findViewById<Switch>(R.id.switch_beach_break)
                switchBb.isChecked = false
                filtri.tipologia_spot = "3"
            }
        }

        //categoria 3  - tipologia fondale - sabbia
        val switchSabbia = requireView().findViewById<Switch>(R.id.switch_fondale_sabbia)
        // Seabed switches are not exclusive: each one only writes its own slot of
        // tipologia_fondale ("1" on, "0" off; index 0 sand, 1 rock, 2 coral) and never touches the
        // others. Writes go into the array already held by filtri, so that array needs at least
        // three elements.
        switchSabbia.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                filtri.tipologia_fondale[0] = "1"
            }
            else filtri.tipologia_fondale[0] = "0"
        }
        //categoria 3  - tipologia fondale - roccia
        val switchRoccia = requireView().findViewById<Switch>(R.id.switch_fondale_roccia)
        switchRoccia.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                filtri.tipologia_fondale[1] = "1"
            }
            else filtri.tipologia_fondale[1] = "0"
        }
        //categoria 3  - tipologia fondale - barriera corallina
        val switchCorallo = requireView().findViewById<Switch>(R.id.switch_fondale_corallo)
        switchCorallo.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                filtri.tipologia_fondale[2] = "1"
            }
            else filtri.tipologia_fondale[2] = "0"
        }

        //categoria 4  - livello di difficolta - principiante
        val switchPrincipiante = requireView().findViewById<Switch>(R.id.switch_livello_principiante)
        // Difficulty mirrors the spot-type group, with codes "0" beginner to "2" advanced plus "3"
        // for the all-levels switch. All-levels is exclusive with the three single levels rather
        // than turning them on.
        switchPrincipiante.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.difficolta_spot = ""
            if(isChecked) {
                val switchIntermedio = requireView().findViewById<Switch>(R.id.switch_livello_intermedio)
                switchIntermedio.isChecked = false
                val switchAvanzato = requireView().findViewById<Switch>(R.id.switch_livello_avanzato)
                switchAvanzato.isChecked = false
                val switchAll = requireView().findViewById<Switch>(R.id.switch_tutti_i_livelli)
                switchAll.isChecked = false
                filtri.difficolta_spot = "0"
            }
        }
        //categoria 4  - livello di difficolta - intermedio
        val switchIntermedio = requireView().findViewById<Switch>(R.id.switch_livello_intermedio)
        switchIntermedio.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.difficolta_spot = ""
            if(isChecked) {
                val switchPrincipiante = requireView().findViewById<Switch>(R.id.switch_livello_principiante)
                switchPrincipiante.isChecked = false
                val switchAvanzato = requireView().findViewById<Switch>(R.id.switch_livello_avanzato)
                switchAvanzato.isChecked = false
                val switchAll = requireView().findViewById<Switch>(R.id.switch_tutti_i_livelli)
                switchAll.isChecked = false
                filtri.difficolta_spot = "1"
            }
        }
        //categoria 4  - livello di difficolta - avanzato
        val switchAvanzato = requireView().findViewById<Switch>(R.id.switch_livello_avanzato)
        switchAvanzato.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.difficolta_spot = ""
            if(isChecked) {
                val switchPrincipiante = requireView().findViewById<Switch>(R.id.switch_livello_principiante)
                switchPrincipiante.isChecked = false
                val switchIntermedio = requireView().findViewById<Switch>(R.id.switch_livello_intermedio)
                switchIntermedio.isChecked = false
                val switchAll = requireView().findViewById<Switch>(R.id.switch_tutti_i_livelli)
                switchAll.isChecked = false
                filtri.difficolta_spot = "2"
            }
        }
        //categoria 4  - livello di difficolta - tutti i livelli
        val switchAll = requireView().findViewById<Switch>(R.id.switch_tutti_i_livelli)
        // Checking all-levels switches the three single-level switches off, so difficolta_spot
        // never holds more than one code.
        switchAll.setOnCheckedChangeListener { buttonView, isChecked ->
            filtri.difficolta_spot = ""
            if(isChecked) {
                val switchIntermedio = requireView().findViewById<Switch>(R.id.switch_livello_intermedio)
                switchIntermedio.isChecked = false
                val switchAvanzato = requireView().findViewById<Switch>(R.id.switch_livello_avanzato)
                switchAvanzato.isChecked = false
                val switchPrincipiante = requireView().findViewById<Switch>(R.id.switch_livello_principiante)
                switchPrincipiante.isChecked = false
                // Written after the three single-level switches are off, for the same reason as in
                // the other exclusive groups.
                filtri.difficolta_spot = "3"
            }
        }

        /** CATEGORIA 5 - Surfabilita' dell'onda */
        //scelgo lo smile 1
        requireView().findViewById<ImageButton>(R.id.smile_1).setOnClickListener {
            // Smileys 1 to 5 store codes "0" to "4" in surfabilita; clicking the one already
            // selected toggles it back to an empty string, while clicking any other smiley selects
            // it.
            if(filtri.surfabilita != "0") {
                filtri.surfabilita = "0"
                requireView().findViewById<ImageButton>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_on)
            }
            else {
                filtri.surfabilita = ""
                requireView().findViewById<ImageButton>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_off)
            }
            // All other smileys are redrawn as off on every click, so at most one icon shows as
            // on; no separate record of the lit icon is kept, and the icons follow surfabilita
            // alone.
            requireView().findViewById<ImageButton>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_off)
        }
        //scelgo lo smile 2
        requireView().findViewById<ImageButton>(R.id.smile_2).setOnClickListener {
            // Example: with surfabilita "2" (smiley 3 lit), a tap here sets "1" and lights smiley
            // 2, and the lines below switch smiley 3 off; a second tap sets an empty string and
            // leaves all five off.
            if(filtri.surfabilita != "1"){
                filtri.surfabilita = "1"
                requireView().findViewById<ImageButton>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_on)
            }
            else {
                filtri.surfabilita = ""
                requireView().findViewById<ImageButton>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_off)
            }

            requireView().findViewById<ImageButton>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_off)
        }
        //scelgo lo smile 3
        requireView().findViewById<ImageButton>(R.id.smile_3).setOnClickListener {
            if(filtri.surfabilita != "2"){
                filtri.surfabilita = "2"
                requireView().findViewById<ImageButton>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_on)
            }
            else {
                filtri.surfabilita = ""
                requireView().findViewById<ImageButton>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_off)
            }

            requireView().findViewById<ImageButton>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_off)
        }
        //scelgo lo smile 4
        requireView().findViewById<ImageButton>(R.id.smile_4).setOnClickListener {
            if(filtri.surfabilita != "3"){
                filtri.surfabilita = "3"
                requireView().findViewById<ImageButton>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_on)
            }
            else {
                filtri.surfabilita = ""
                requireView().findViewById<ImageButton>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_off)
            }

            requireView().findViewById<ImageButton>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_off)
        }
        //scelgo lo smile 5
        requireView().findViewById<ImageButton>(R.id.smile_5).setOnClickListener {
            // The last smiley maps to "4", the highest code that impostaFiltri recognises when
            // restoring.
            if(filtri.surfabilita != "4"){
                filtri.surfabilita = "4"
                requireView().findViewById<ImageButton>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_on)
            }
            else {
                filtri.surfabilita = ""
                requireView().findViewById<ImageButton>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_off)
            }

            requireView().findViewById<ImageButton>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_off)
            requireView().findViewById<ImageButton>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_off)
        }
    }

    /**
     * Funzione che restituisce il tema della finestra di dialogo
     */
    override fun getTheme(): Int {
        // Supplies the style resource that the fragment uses when it builds its dialog window.
        return R.style.DialogTheme
    }

    /**
     * Funzione che imposta i filtri salvati
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private fun impostaFiltri() {
        // Only turns controls on: each block checks the switch or lights the smiley that matches a
        // known code. Any other value, including an empty string, leaves that group as the layout
        // defines it. The it parameter of let is unused, and the body reads filtri directly.
        this.filtri.let {
            //categoria 1 - surfabilita dello spot
            when(filtri.onda_surfabile) {
                "0" -> {
                    // Wave codes "0", "1" and "2" map to the 0-1m, 1-2m and >2m switches, matching
                    // what their listeners write.
                    val switchZeroUno = requireView().findViewById<Switch>(R.id.switch_onda_zero_uno)
                    switchZeroUno.isChecked = true
                }
                "1" -> {
                    val switchUnoDue = requireView().findViewById<Switch>(R.id.switch_onda_uno_due)
                    switchUnoDue.isChecked = true
                }
                "2" -> {
                    val switchOltre2 = requireView().findViewById<Switch>(R.id.switch_onda_oltre_2)
                    switchOltre2.isChecked = true
                }
            }

            /** CATEGORIA 5 - Surfabilita' dell'onda */
            when(filtri.surfabilita) {
                "0" -> requireView().findViewById<ImageButton>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_on) //smile1
                "1" -> requireView().findViewById<ImageButton>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_on) //smile2
                "2" -> requireView().findViewById<ImageButton>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_on) //smile3
                "3" -> requireView().findViewById<ImageButton>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_on) //smile4
                "4" -> requireView().findViewById<ImageButton>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_on) //smile5
            }

            //categoria 2 - tipologia spot
            when(filtri.tipologia_spot) {
                "0" -> {
                    // Spot-type codes follow the listener mapping: "0" beach break through "3"
                    // river mouth.
                    val switchBb = requireView().findViewById<Switch>(R.id.switch_beach_break)
                    switchBb.isChecked = true
                }
                "1" -> {
                    val switchPb = requireView().findViewById<Switch>(R.id.switch_point_break)
                    switchPb.isChecked = true
                }
                "2" -> {
                    val switchReef = requireView().findViewById<Switch>(R.id.switch_reef)
                    switchReef.isChecked = true
                }
                "3" -> {
                    val switchFoce = requireView().findViewById<Switch>(R.id.switch_foce_fiume)
                    switchFoce.isChecked = true
                }
            }
            //categoria 3  - tipologia fondale - sabbia
            if(filtri.tipologia_fondale[0] == "1"){
                // Each seabed flag is restored on its own, so any combination of the three
                // switches can come back checked; the array must hold at least three entries or
                // these reads throw.
                val switchSabbia = requireView().findViewById<Switch>(R.id.switch_fondale_sabbia)
                switchSabbia.isChecked = true
            }
            //categoria 3  - tipologia fondale - roccia
            if(filtri.tipologia_fondale[1] == "1"){
                val switchRoccia = requireView().findViewById<Switch>(R.id.switch_fondale_roccia)
                switchRoccia.isChecked = true
            }
            //categoria 3  - tipologia fondale - barriera corallina
            if(filtri.tipologia_fondale[2] == "1"){
                val switchCorallo = requireView().findViewById<Switch>(R.id.switch_fondale_corallo)
                switchCorallo.isChecked = true
            }

            //categoria 4  - difficolta spot
            when(filtri.difficolta_spot) {
                "0" -> {
                    // Difficulty codes "0" to "3" map to beginner, intermediate, advanced and all
                    // levels, as written by the listeners.
                    val switchPrincipiante = requireView().findViewById<Switch>(R.id.switch_livello_principiante)
                    switchPrincipiante.isChecked = true
                }
                "1" -> {
                    val switchIntermedio = requireView().findViewById<Switch>(R.id.switch_livello_intermedio)
                    switchIntermedio.isChecked = true
                }
                "2" -> {
                    val switchAvanzato = requireView().findViewById<Switch>(R.id.switch_livello_avanzato)
                    switchAvanzato.isChecked = true
                }
                "3" -> {
                    val switchAll = requireView().findViewById<Switch>(R.id.switch_tutti_i_livelli)
                    switchAll.isChecked = true
                }
            }
        }
    }


}
