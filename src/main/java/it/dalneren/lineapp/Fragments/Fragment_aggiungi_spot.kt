/*
 * Lets the user create a surf spot, or edit or delete an existing one, in a full-screen dialog and
 * sends the form to the server over OkHttp. The form's switches and toggle buttons write into
 * plain fields on the fragment. salvaSpot takes the form state from those fields, except the name,
 * which it reads from the text box. For an existing spot, mostraDatiSpot fills both the views and
 * the fields before any listener is attached. After a successful save, getSpot fetches the saved
 * spot and slides its detail screen into the main frame; after a delete, the caller's callback is
 * told; both paths clear the spot lists cached in Fragment_spot's shared fields.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng
import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Interfacce.CallBackListenerSpot
import it.dalneren.lineapp.Interfacce.CallBackSelezioneSpot
import it.dalneren.lineapp.Model.EsitoAddSpot
import it.dalneren.lineapp.Model.RicercaSpot
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.DisabilitaPulsanti
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * A null spot opens the form empty for a new spot and hides the delete button. A non-null spot
 * opens it filled for editing, and saving then sends MODSPOT with that spot's id instead of
 * SETSPOT. callback is used only after a delete request gets an answer. As a
 * CallBackSelezioneSpot, the fragment receives the position picked in Fragment_seleziona_spot
 * through onDataReceived.
 */
class Fragment_aggiungi_spot(var spot: Spot?, var callback: CallBackListenerSpot) : DialogFragment(), CallBackSelezioneSpot {
    /**
     * Shares its name with Fragment's own context property, so every bare context in this class
     * means this activity field; setDialog calls getContext() explicitly instead. It is set in
     * onAttach, and reading it earlier throws because it is lateinit.
     */
    lateinit var context: AppCompatActivity

    /**
     * Code of the single chosen spot type: "1" beach break, "2" point break, "3" reef, "4" river
     * mouth switch, or empty when no type switch is on.
     */
    var tipologiaSpot: String = ""
    /**
     * Eight swell-direction flags, one per toggle button. The W, NW and SW buttons set mareO,
     * mareNO and mareSO, and salvaSpot sends them under the keys O, NO and SO.
     */
    var mareN = false
    var mareS = false
    var mareO = false
    var mareE = false
    var mareNO = false
    var mareNE = false
    var mareSO = false
    var mareSE = false

    /**
     * Same eight-flag layout for the wind-direction buttons, sent as dirVento.
     */
    var ventoN = false
    var ventoS = false
    var ventoO = false
    var ventoE = false
    var ventoNO = false
    var ventoNE = false
    var ventoSO = false
    var ventoSE = false
    /**
     * Bottom-type flags; unlike the type and wave switches, any number of them can be on at once.
     */
    var fondaleSabbia = false
    var fondaleRoccia = false
    var fondaleCorallo = false
    /**
     * Wave code: "1", "2" or "3" for the right, left or both-ways switch, empty when none is on.
     */
    var onda = ""
    /**
     * Difficulty flags; the switch listeners keep at most one of them true, and salvaSpot sends
     * all four.
     */
    var diffPrincipiante = false
    var diffIntermedio = false
    var diffAvanzato = false
    var diffTutti = false
    /**
     * Mirrors the secret-spot switch; mostraDatiSpot sets it true when the spot's is_locked is
     * "1".
     */
    var secret = false
    /**
     * Position as text, empty until mostraDatiSpot copies the spot's coordinates or onDataReceived
     * stores a picked point; salvaSpot puts both into the posizione JSON as they are.
     */
    var lat = ""
    var long = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not an AppCompatActivity; the activity
        // is needed for supportFragmentManager and runOnUiThread.
        this.context = context as AppCompatActivity
    }

    /**
     * Builds the form and wires every control. In edit mode the view is filled first and the
     * listeners are attached afterwards, so from then on each user change updates its matching
     * field, which is what salvaSpot later reads.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_aggiungi_spot, container, false)

        // Closing dismisses the dialog without sending anything.
        view.findViewById<ImageButton>(R.id.image_view_fragment_agg_spot_chiudi).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dismiss()
            }
        })
        // This runs before any listener below is attached, so the isChecked changes made in
        // mostraDatiSpot fire no listener. That is why mostraDatiSpot sets the flags and button
        // colors itself.
        if(spot == null) {
            // A new spot has nothing to delete.
            view.findViewById<Button>(R.id.button_cancella_spot).visibility = View.GONE
        } else {
            // One button saves in both modes; its click handler chooses SETSPOT or MODSPOT by
            // whether spot is null.
            view.findViewById<Button>(R.id.button_aggiungi_spot).text = context.getString(R.string.save)
            mostraDatiSpot(view)
        }
        // Tapping the position field opens the picker as a separate dialog and passes this
        // fragment as the listener that receives the chosen point.
        view.findViewById<TextView>(R.id.edit_text_sel_posizione).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val fragment = Fragment_seleziona_spot(this@Fragment_aggiungi_spot)
                val manager = context.supportFragmentManager
                fragment.show(manager, "signature")
            }
        })
//TIPO SPOT ESCLUSIVO
        view.findViewById<Switch>(R.id.switch_beach_break2).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Checking one type switch unchecks the other three, which keeps the types exclusive.
            // Turning off a switch that is already off fires no listener; turning off the one that
            // was on runs its else branch and clears tipologiaSpot.
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    view.findViewById<Switch>(R.id.switch_point_break2).isChecked = false
                    view.findViewById<Switch>(R.id.switch_reef2).isChecked = false
                    view.findViewById<Switch>(R.id.switch_foce_fiume2).isChecked = false
                    // The code is set after the other switches are turned off, because their else
                    // branches reset tipologiaSpot to empty. With point break on and beach break
                    // tapped, point break's listener first clears the code, then this line leaves
                    // "1"; in the opposite order the result would be empty.
                    tipologiaSpot = "1"
                } else {
                    // Turning the current type off by hand leaves no type selected.
                    tipologiaSpot = ""
                }
            }
        })
        view.findViewById<Switch>(R.id.switch_point_break2).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    view.findViewById<Switch>(R.id.switch_beach_break2).isChecked = false
                    view.findViewById<Switch>(R.id.switch_reef2).isChecked = false
                    view.findViewById<Switch>(R.id.switch_foce_fiume2).isChecked = false
                    tipologiaSpot = "2"
                } else {
                    tipologiaSpot = ""
                }
            }
        })
        view.findViewById<Switch>(R.id.switch_reef2).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    view.findViewById<Switch>(R.id.switch_point_break2).isChecked = false
                    view.findViewById<Switch>(R.id.switch_beach_break2).isChecked = false
                    view.findViewById<Switch>(R.id.switch_foce_fiume2).isChecked = false
                    tipologiaSpot = "3"
                } else {
                    tipologiaSpot = ""
                }
            }
        })
        view.findViewById<Switch>(R.id.switch_foce_fiume2).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    view.findViewById<Switch>(R.id.switch_point_break2).isChecked = false
                    view.findViewById<Switch>(R.id.switch_reef2).isChecked = false
                    view.findViewById<Switch>(R.id.switch_beach_break2).isChecked = false
                    tipologiaSpot = "4"
                } else {
                    tipologiaSpot = ""
                }
            }
        })
//TIPO FONDALE SELEZIONABILI ALL'INFINITO
        view.findViewById<Switch>(R.id.switch_fondale_corallo2).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                // Each bottom switch only mirrors its own flag and touches no other switch.
                fondaleCorallo = isChecked
            }
        })
        view.findViewById<Switch>(R.id.switch_fondale_roccia2).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                fondaleRoccia = isChecked
            }
        })
        view.findViewById<Switch>(R.id.switch_fondale_sabbia2).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                fondaleSabbia = isChecked
            }
        })
//DIREZIONE STAGIONALITA' (MAREGGIATA)
        view.findViewById<ToggleButton>(R.id.button_N_mareggiata_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mareN = isChecked
                // The cast holds because ToggleButton is a Button subclass; changeColor restyles
                // the button so its pressed state is visible.
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_S_mareggiata_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mareS = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_W_mareggiata_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mareO = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_E_mareggiata_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mareE = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_NW_mareggiata_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mareNO = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_NE_mareggiata_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mareNE = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mareSO = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_SE_mareggiata_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mareSE = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
//DIREZIONE VENTI
        view.findViewById<ToggleButton>(R.id.button_N_vento_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                ventoN = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_S_vento_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                ventoS = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_W_vento_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                ventoO = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_E_vento_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                ventoE = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_NW_vento_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                ventoNO = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_NE_vento_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                ventoNE = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_SW_vento_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                ventoSO = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_SE_vento_ottimale).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                ventoSE = isChecked
                changeColor(buttonView as Button, isChecked)
            }
        })
//TIPO ONDA
        view.findViewById<Switch>(R.id.switch_onda_destra).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    view.findViewById<Switch>(R.id.switch_onda_sinistra).isChecked = false
                    view.findViewById<Switch>(R.id.switch_onda_destra_sinistra).isChecked = false
                    // As with the type switches, the code is written after the other two are
                    // turned off, since their else branches would otherwise clear it.
                    onda = "1"
                } else {
                    onda = ""
                }
            }
        })
        view.findViewById<Switch>(R.id.switch_onda_sinistra).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    view.findViewById<Switch>(R.id.switch_onda_destra).isChecked = false
                    view.findViewById<Switch>(R.id.switch_onda_destra_sinistra).isChecked = false
                    onda = "2"
                } else {
                    onda = ""
                }
            }
        })
        view.findViewById<Switch>(R.id.switch_onda_destra_sinistra).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    view.findViewById<Switch>(R.id.switch_onda_sinistra).isChecked = false
                    view.findViewById<Switch>(R.id.switch_onda_destra).isChecked = false
                    onda = "3"
                } else {
                    onda = ""
                }
            }
        })
//DIFFICOLTA' SURF
        view.findViewById<Switch>(R.id.switch_difficolta_principiante).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                // Here the flag can be set first, because turning the other switches off only
                // clears their own flags, never this one.
                diffPrincipiante= isChecked
                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_difficolta_intermedio).isChecked = false
                    view.findViewById<Switch>(R.id.switch_difficolta_avanzato).isChecked = false
                    view.findViewById<Switch>(R.id.switch_difficolta_tutti).isChecked = false
                }
            }
        })
        view.findViewById<Switch>(R.id.switch_difficolta_intermedio).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                diffIntermedio = isChecked
                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_difficolta_principiante).isChecked = false
                    view.findViewById<Switch>(R.id.switch_difficolta_avanzato).isChecked = false
                    view.findViewById<Switch>(R.id.switch_difficolta_tutti).isChecked = false
                }
            }
        })
        view.findViewById<Switch>(R.id.switch_difficolta_avanzato).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                diffAvanzato = isChecked
                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_difficolta_intermedio).isChecked = false
                    view.findViewById<Switch>(R.id.switch_difficolta_principiante).isChecked = false
                    view.findViewById<Switch>(R.id.switch_difficolta_tutti).isChecked = false
                }
            }
        })
        view.findViewById<Switch>(R.id.switch_difficolta_tutti).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                diffTutti = isChecked
                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_difficolta_intermedio).isChecked = false
                    view.findViewById<Switch>(R.id.switch_difficolta_avanzato).isChecked = false
                    view.findViewById<Switch>(R.id.switch_difficolta_principiante).isChecked = false
                }
            }
        })
//SPOT SEGRETO
        view.findViewById<Switch>(R.id.switch_secret_spot).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
                secret = isChecked
            }
        })
//PULSANTE AGGIUNGI
        view.findViewById<Button>(R.id.button_aggiungi_spot).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Edit mode exists exactly when spot is non-null, the same test onCreateView used
                // to choose the button text.
                if (spot != null) {
                    salvaSpot(true)
                } else {
                    salvaSpot(false)
                }
            }
        })
//PULSANTE CANCELLA
        view.findViewById<Button>(R.id.button_cancella_spot).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Deletion goes through a confirm dialog, and only its confirm button calls
                // cancellaSpot.
                setDialog()
            }
        })
        return view
    }

    /**
     * Shows a confirm dialog built from the custom dialog layout with the delete title and
     * message. Cancel only closes it; confirm closes it and then starts the delete request.
     */
    fun setDialog() {
        // getContext() is called explicitly because bare context here is the activity field; the
        // !! throws if the fragment is no longer attached.
        val builder = AlertDialog.Builder(getContext()!!)
        val viewDialog = layoutInflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(viewDialog)
        val alertDialog = builder.create()
        alertDialog.show()

        // A transparent window background leaves only the custom layout's own background visible.
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        viewDialog.findViewById<TextView>(R.id.textView_titolo_dialog).text = context.getString(R.string.delete_spot)
        viewDialog.findViewById<TextView>(R.id.text_view_msg_dialog).text = context.getString(R.string.delete_spot_confirm)
        viewDialog.findViewById<Button>(R.id.button_cancel_dialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()
            }
        })
        viewDialog.findViewById<Button>(R.id.button_confirm_dialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()
                cancellaSpot()
            }
        })
    }

    /**
     * A selected button gets the swell_directions_cell_sel background with white text, an
     * unselected one the plain cell with black text. Both the toggle listeners and mostraDatiSpot
     * use it.
     */
    private fun changeColor(buttonView: Button, isChecked: Boolean) {
        if (isChecked) {
            buttonView.setBackgroundResource(R.drawable.swell_directions_cell_sel)
            buttonView.setTextColor(Color.WHITE)
        } else {
            buttonView.setBackgroundResource(R.drawable.swell_directions_cell)
            buttonView.setTextColor(Color.BLACK)
        }
    }

    /**
     * Copies an existing spot into both the views and the fields. Only values that match a known
     * label or code change anything; unknown or empty values leave the control off and the field
     * at its default. Needs spot non-null, which holds because onCreateView calls it only in its
     * else branch.
     */
    private fun mostraDatiSpot(view: View) {
        view.findViewById<EditText>(R.id.edit_text_nome_spot).setText(spot!!.nome)
        // Shown as "lat, long", the same format onDataReceived uses for a picked point.
        view.findViewById<TextView>(R.id.edit_text_sel_posizione).text = spot!!.latitudine + ", " + spot!!.longitudine
        lat = spot!!.latitudine
        long = spot!!.longitudine

        // The server's type names are turned back into the "1".."4" codes the type switches send;
        // any other name leaves no type selected.
        when (spot!!.tipologia) {
            "Beach Break" -> {
                view.findViewById<Switch>(R.id.switch_beach_break2).isChecked = true
                tipologiaSpot = "1"
            }
            "Point Break" -> {
                view.findViewById<Switch>(R.id.switch_point_break2).isChecked = true
                tipologiaSpot = "2"
            }
            "Reef" -> {
                view.findViewById<Switch>(R.id.switch_reef2).isChecked = true
                tipologiaSpot = "3"
            }
            "Rivermouth" -> {
                view.findViewById<Switch>(R.id.switch_foce_fiume2).isChecked = true
                tipologiaSpot = "4"
            }
        }
        // The text is split on bare commas with no trimming, so "Roccia,Sabbia" turns on two
        // switches while "Roccia, Sabbia" matches only Roccia. An empty string yields one empty
        // item and turns nothing on.
        val splittedBottomTypes = spot!!.bottom_types.split(",")
        for (bottomType in splittedBottomTypes) {
            when (bottomType) {
                "Corallo" -> {
                    view.findViewById<Switch>(R.id.switch_fondale_corallo2).isChecked = true
                    fondaleCorallo = true
                }
                "Roccia" -> {
                        view.findViewById<Switch>(R.id.switch_fondale_roccia2).isChecked = true
                    fondaleRoccia = true
                }
                "Sabbia" -> {
                        view.findViewById<Switch>(R.id.switch_fondale_sabbia2).isChecked = true
                    fondaleSabbia = true
                }
            }
        }
        // Direction lists use N, S, E, W and their pairs; W, NW and SW land in the O-named fields.
        // The same no-trim split applies, so "N,SE" presses the N and SE buttons.
        val splittedMareSwell = spot!!.dir_mareggiata.split(",")
        for (s in splittedMareSwell) {
            when (s) {
                "E" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_E_mareggiata_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    mareE = true
                }
                "N" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_N_mareggiata_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    mareN = true
                }
                "S" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_S_mareggiata_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    mareS = true
                }
                "W" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_W_mareggiata_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    mareO = true
                }

                "NW" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_NW_mareggiata_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    mareNO = true
                }
                "NE" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_NE_mareggiata_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    mareNE = true
                }
                "SW" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    mareSO = true
                }
                "SE" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_SE_mareggiata_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    mareSE = true
                }
            }
        }
        // Same decoding for wind directions, into the vento fields.
        val splittedWind = spot!!.dir_vento.split(",")
        for (s in splittedWind) {
            when (s) {
                "E" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_E_vento_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    ventoE = true
                }
                "N" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_N_vento_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    ventoN = true
                }
                "S" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_S_vento_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    ventoS = true
                }
                "W" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_W_vento_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    ventoO = true
                }

                "NW" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_NW_vento_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    ventoNO = true
                }
                "NE" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_NE_vento_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    ventoNE = true
                }
                "SW" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_SW_vento_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    ventoSO = true
                }
                "SE" -> {
                    val pulsante = view.findViewById<ToggleButton>(R.id.button_SE_vento_ottimale)
                    pulsante.isChecked = true
                    changeColor(pulsante, true)
                    ventoSE = true
                }
            }
        }
        // The stored text ("Destra", "Sinistra", "Destra e Sinistra") maps to the "1".."3" codes
        // the wave switches set and SETSPOT sends.
        when (spot!!.tipo_onda) {
            "Destra" -> { view.findViewById<Switch>(R.id.switch_onda_destra).isChecked = true; onda = "1" }
            "Sinistra" -> { view.findViewById<Switch>(R.id.switch_onda_sinistra).isChecked = true; onda = "2" }
            "Destra e Sinistra" -> { view.findViewById<Switch>(R.id.switch_onda_destra_sinistra).isChecked = true; onda = "3" }
        }
        // experience_id already holds the "1".."4" code, so no label mapping is needed, and only
        // one difficulty switch can come out checked.
        when (spot!!.experience_id) {
            "1" -> {
                view.findViewById<Switch>(R.id.switch_difficolta_principiante).isChecked = true
                diffPrincipiante = true
            }
            "2" -> {
                view.findViewById<Switch>(R.id.switch_difficolta_intermedio).isChecked = true
                diffIntermedio = true
            }
            "3" -> {
                view.findViewById<Switch>(R.id.switch_difficolta_avanzato).isChecked = true
                diffAvanzato = true
            }
            "4" -> {
                view.findViewById<Switch>(R.id.switch_difficolta_tutti).isChecked = true
                diffTutti = true
            }
        }
        // Reset first, so any is_locked value other than "1" leaves the spot not secret.
        secret = false
        if (spot!!.is_locked == "1") {
            secret = true
            view.findViewById<Switch>(R.id.switch_secret_spot).isChecked = true
        }
    }

    /**
     * Sends DELSPOT with the user's uid, token and the spot id. It shows the wait overlay over the
     * delete button until an answer or a failure arrives. Needs spot non-null, which holds because
     * the delete button is hidden for new spots.
     */
    private fun cancellaSpot() {
        val button = requireView().findViewById<Button>(R.id.button_cancella_spot)
        val layout = requireView().findViewById<LinearLayout>(R.id.layout_please_wait)
        val testo = requireView().findViewById<TextView>(R.id.text_view_operazione_in_corso)
        val disabilita = DisabilitaPulsanti(button, layout, testo)
        disabilita.disabilita()
        disabilita.progress(true, context.getString(R.string.please_wait))
        val queryUrl = QueryUrl(TipoUrl.DELSPOT)
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("id_spot", spot!!.id)
        val url = queryUrl.urlCompleto
        val params = queryUrl.body
        // A new OkHttpClient is built for each request, and the body from QueryUrl goes as a POST
        // to the full URL.
        val client = OkHttpClient()
        val requestBody = params.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(url).build()
        // OkHttp calls back on a background thread, so dismiss is posted to the UI thread. Any
        // HTTP answer closes the dialog, whatever its status; the cached spot lists are dropped and
        // the caller is told, so it can leave the deleted spot. An IOException hides the wait
        // overlay, enables the button again and shows the request error.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body is not read, so the response is closed here to release the connection.
                response.close()
                context.runOnUiThread {
                    dismiss()
                    svuotaCacheSpot()
                    callback.onDataRecived()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                context.runOnUiThread {
                    disabilita.progress(false, "")
                    button.isEnabled = true
                    Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Collects the name, the position and every form field into one POST; modifica true sends
     * MODSPOT with id_spot, false sends SETSPOT. Fields the user never touched go out with their
     * defaults, such as an empty tipologiaSpot or direction maps that are all "false".
     */
    private fun salvaSpot(modifica: Boolean) {
        val button = requireView().findViewById<Button>(R.id.button_aggiungi_spot)
        val layout = requireView().findViewById<LinearLayout>(R.id.layout_please_wait)
        val testo = requireView().findViewById<TextView>(R.id.text_view_operazione_in_corso)
        val disabilita = DisabilitaPulsanti(button, layout, testo)
        disabilita.disabilita()
        disabilita.progress(true, context.getString(R.string.please_wait))
        // SETSPOT is the default and is replaced whole in edit mode, so id_spot is only added to
        // the MODSPOT query.
        var queryUrl = QueryUrl(TipoUrl.SETSPOT)

        if (modifica) {
            queryUrl = QueryUrl(TipoUrl.MODSPOT)
            queryUrl.addParam("id_spot", spot!!.id)
        }
        // The name is read from the text box at send time; it is the only form value not kept in a
        // field.
        queryUrl.addParam("nome", requireView().findViewById<EditText>(R.id.edit_text_nome_spot).text.toString())
        // The position goes as hand-built JSON with two string values; a point picked at 44.1, 8.2
        // gives {"latitudine": "44.1", "longitudine": "8.2"}.
        queryUrl.addParam("posizione", "{\"latitudine\": \"$lat\", \"longitudine\": \"$long\"}", false)
        queryUrl.addParam("tipologiaSpot", tipologiaSpot)
        // Booleans are interpolated as quoted strings, so with only sand on, tipoFondale reads
        // {"sabbia": "true", "roccia": "false", "corallo": "false"}.
        queryUrl.addParam("tipoFondale", "{\"sabbia\": \"$fondaleSabbia\", \"roccia\": \"$fondaleRoccia\", \"corallo\": \"$fondaleCorallo\"}", false)
        // With only the N and W buttons pressed, dirMare carries "N": "true" and "O": "true", and
        // "false" for the other six keys.
        queryUrl.addParam("dirMare", "{\"N\": \"$mareN\", \"S\": \"$mareS\", \"O\": \"$mareO\", \"E\": \"$mareE\", \"NO\": \"$mareNO\", \"NE\": \"$mareNE\", \"SO\": \"$mareSO\", \"SE\": \"$mareSE\"}", false)
        queryUrl.addParam("dirVento", "{\"N\": \"$ventoN\", \"S\": \"$ventoS\", \"O\": \"$ventoO\", \"E\": \"$ventoE\", \"NO\": \"$ventoNO\", \"NE\": \"$ventoNE\", \"SO\": \"$ventoSO\", \"SE\": \"$ventoSE\"}", false)
        queryUrl.addParam("tipologiaOnda", onda)
        queryUrl.addParam("livelloDiff", "{\"principiante\": \"$diffPrincipiante\", \"intermedio\": \"$diffIntermedio\", \"avanzato\": \"$diffAvanzato\", \"tutti\": \"$diffTutti\"}", false)
        // Sent as the plain text "true" or "false", not as JSON.
        queryUrl.addParam("secretSpot", java.lang.Boolean.toString(secret))
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        val url = queryUrl.urlCompleto
        val params = queryUrl.body
        val client = OkHttpClient()
        val requestBody = params.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(url).build()
        // Same threading and failure handling as in cancellaSpot. The answer, EsitoAddSpot, carries
        // the id of a new spot: with esito 1 the saved spot is opened (getSpot dismisses this
        // dialog), any other answer only closes the dialog.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // A body that is not valid JSON makes esito null instead of throwing on the
                // network thread. A missing body passes null to Gson, which also yields null.
                // Either null takes the dismiss branch.
                val esito = try {
                    GsonBuilder().create().fromJson(response.body?.string(), EsitoAddSpot::class.java)
                } catch (e: Exception) {
                    null
                }
                context.runOnUiThread {
                    if (esito?.esito == 1) {
                        svuotaCacheSpot()
                        // An edit reopens the original id, and a new spot uses the id in the
                        // answer. The esito?.esito == 1 check above makes esito non-null here.
                        getSpot(if (modifica) spot!!.id else esito.id)
                    } else dismiss()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                context.runOnUiThread {
                    disabilita.progress(false, "")
                    button.isEnabled = true
                    Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Fetches one spot with QUERYSPOT. On an answer, it closes this dialog and slides in
     * Fragment_dettaglio_spot, added to the back stack. Here it is called only from salvaSpot's
     * success path.
     */
    internal fun getSpot(idSpot: String) {
        val queryUrl = QueryUrl(TipoUrl.QUERYSPOT)
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("id_spot", idSpot, false, true)
        val url = queryUrl.urlCompleto
        val params = queryUrl.body
        val client = OkHttpClient()
        val requestBody = params.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(url).build()
        client.newCall(request).enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The detail screen is opened with ricercaSpot.dati.id, the id in the server's
                // answer, rather than with idSpot.
                val ricercaSpot = GsonBuilder().create().fromJson(response.body?.string(), RicercaSpot::class.java)
                // Dialogs and fragment transactions belong to the main thread.
                context.runOnUiThread {
                dismiss()
                val fragment: Fragment = Fragment_dettaglio_spot(ricercaSpot.dati.id)
                val manager = context.supportFragmentManager
                Fragment_spot.presetDettaglioSpot = "generale"
                // replace swaps the main frame's content, and addToBackStack lets back return to
                // the previous screen. The four animations are the enter, exit, pop-enter and
                // pop-exit transitions.
                manager.beginTransaction()
                        .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                        .replace(R.id.frame_layout_main, fragment).addToBackStack(null).commit()
                }
            }

            // A failure only prints a message, and this dialog is left as it is.
            override fun onFailure(call: Call, e: IOException) {
                println("Errore nell'esecuzione della richiesta")
            }
        })

    }

    /**
     * The spot lists cached by Fragment_spot no longer match the server after a save or delete.
     */
    private fun svuotaCacheSpot() {
        Fragment_spot.datiSpot = null
        Fragment_spot.datiSpotSeguiti = null
        Fragment_spot.risultatiRicerca = ArrayList()
    }

    /**
     * DialogFragment applies this style when it creates its dialog.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * Called by the picker with the chosen point. Each double becomes text with toString, so 44.1
     * gives "44.1", and the field shows "44.1, 8.2", the same format mostraDatiSpot uses.
     * requireView throws if the form's view no longer exists.
     */
    override fun onDataReceived(latLng: LatLng) {
        lat = latLng.latitude.toString()
        long = latLng.longitude.toString()
        requireView().findViewById<TextView>(R.id.edit_text_sel_posizione).text = "$lat, $long"
    }
}
