/*
 * Loads a spot's saved forecast alert from the server, lets the user edit it, and posts the edited
 * alert back. The dialog has three single-choice switch groups (wave height, wind speed, wind
 * direction), eight swell-direction toggles and an on/off switch. onCreateView builds the view and
 * wires listeners that keep the chosen codes in local variables. onActivityCreated then fetches
 * the saved settings and checks the same switches, so those listeners record the loaded values as
 * well. Both requests answer on OkHttp's background thread and reach views and toasts through
 * posts to the main looper. A stored save sets spot.alert, hands the spot to the callback listener
 * and closes the dialog.
 */
package it.dalneren.lineapp.Fragments

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.Toast
import android.widget.ToggleButton

import androidx.fragment.app.DialogFragment

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import it.dalneren.lineapp.Interfacce.CallbackListenerNotificaMeteo
import it.dalneren.lineapp.Model.DatiNotifica
import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.Model.Notifica
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The listener receives the spot after a stored save. The spot supplies the id sent with both
 * requests and the alert flag shown before the saved settings arrive. Its alert field is rewritten
 * when a save is stored.
 */
class Fragment_notifica_previsione(
    var callbackListenerNotificaMeteo: CallbackListenerNotificaMeteo,
    var spot: Spot
): DialogFragment() {

    /**
     * Runs after onCreateView, so the listeners set there are already attached when the loaded
     * settings check switches here. It sends uid, token and spot id as a POST and returns at once,
     * because the call is enqueued and its answer arrives later on another thread.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val url = QueryUrl(TipoUrl.GETALERTSPOT)

        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_spot", spot.id)

        // Each request builds its own client and its own form body from the QueryUrl parameters
        // added above.
        val client = OkHttpClient()
        val body = url.body.toRequestBody()
        val richiesta = Request.Builder()
            .method("POST", body)
            .url(url.urlCompleto)
            .build()

        // These placeholders are replaced by the parsed response in onResponse before any field is
        // read.
        var notifica = Notifica("", "", "", "", "", "")
        var datiNotifica = DatiNotifica("", notifica)

        client.newCall(richiesta).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.string()
                // Parsing runs on OkHttp's background thread. Every view change goes through
                // handler.post onto the main looper. An error answer, or one that does not parse,
                // is a failure, shown as onFailure shows it.
                datiNotifica = (try { if (response.isSuccessful) GsonBuilder().create().fromJson(json, DatiNotifica::class.java) else null } catch (e: JsonParseException) { null })
                    ?: return onFailure(call, IOException("HTTP " + response.code))
                // One handler on the main looper serves both posts below. They run in the order
                // posted, so settings are applied before the progress bar is hidden.
                val handler = android.os.Handler(Looper.getMainLooper())
                // Saved settings are applied only when esito is "1" and dati is present, and the
                // dialog is still shown. Otherwise the defaults set in onCreateView stay on screen.
                if(datiNotifica.esito == "1" && datiNotifica.dati != null) {
                    handler.post(Runnable {
                        // The dialog may have been closed while the request was in flight. Without
                        // a view there is nothing to fill, and requireView would throw.
                        if (view == null) return@Runnable
                        // Girare lo swich sull'altezza  dell onda surfabile
                        if (datiNotifica.dati!!.onda_surfabile != null) {
                            // Each code checks one switch of the wave group: "0" checks 0-1, "1"
                            // checks 1-2, "2" checks over 2. Checking it fires that switch's
                            // listener from onCreateView, which unchecks the other two and stores
                            // the same code in onda_surfabile. A code outside "0" to "2" leaves
                            // the group as it was.
                            when (datiNotifica.dati!!.onda_surfabile) {
                                "0" -> {
                                    requireView().findViewById<Switch>(R.id.switch_zero_uno_notifica_previsione).isChecked = true
                                }
                                "1" -> {
                                    requireView().findViewById<Switch>(R.id.switch_uno_due_notifica_previsione).isChecked = true
                                }
                                "2" -> {
                                    requireView().findViewById<Switch>(R.id.switch_oltre_due_notifica_previsione).isChecked = true
                                }
                            }
                        }

                        // Girare lo swich sulla direzione del vento
                        if (datiNotifica.dati!!.vento_dir != null) {
                            // Same scheme for wind direction: "0" onshore, "1" offshore, "2" side.
                            // The switch listener stores the code in vento_dir, so an unchanged
                            // save sends it back.
                            when (datiNotifica.dati!!.vento_dir) {
                                "0" -> {
                                    requireView().findViewById<Switch>(R.id.switch_vento_onshore_notifica_previsione).isChecked = true
                                }
                                "1" -> {
                                    requireView().findViewById<Switch>(R.id.switch_vento_offshore_notifica_previsione).isChecked = true
                                }
                                "2" -> {
                                    requireView().findViewById<Switch>(R.id.switch_vento_side_notifica_previsione).isChecked = true
                                }
                            }
                        }

                        // Completare lo switch sulla velocità
                        if (datiNotifica.dati!!.vento_speed != null) {
                            // Same scheme for wind speed. "0", "1" and "2" check the zero-sixteen,
                            // 16-30 and over-30 switches, and the listener stores the code in
                            // vento_speed.
                            when (datiNotifica.dati!!.vento_speed) {
                                "0" -> {
                                    requireView().findViewById<Switch>(R.id.switch_vento_zero_sedici_notifica_previsione).isChecked = true
                                }
                                "1" -> {
                                    requireView().findViewById<Switch>(R.id.switch_vento_16_30_notifica_previsione).isChecked = true
                                }
                                "2" -> {
                                    requireView().findViewById<Switch>(R.id.switch_vento_oltre_30_notifica_previsione).isChecked = true
                                }
                            }
                        }

                        // Switch Attiva
                        requireView().findViewById<Switch>(R.id.switch_attiva_notifica_previsione).isChecked = false

                        // The server's status overrides spot.alert, which onCreateView used for
                        // the first state. The switch is cleared just above and set again only for
                        // "1", so any other status leaves it off.
                        if(datiNotifica.dati!!.status == "1") {
                            requireView().findViewById<Switch>(R.id.switch_attiva_notifica_previsione).isChecked = true
                        }

                        //Direzione delle mareggiate
                        datiNotifica.dati!!.swell_dir = datiNotifica.dati!!.swell_dir.replace("[", "")
                        datiNotifica.dati!!.swell_dir = datiNotifica.dati!!.swell_dir.replace("]", "")

                        val arrayDir = datiNotifica.dati!!.swell_dir.split(", ").toTypedArray()

                        // Slots follow the order N, S, W, E, NW, NE, SW, SE, the same order listed
                        // above direzioniEvidenziate in onCreateView. Only "1" checks a toggle,
                        // and checking one fires its listener, which recolours it through
                        // changeColor.
                        if (arrayDir[0] == "1") {
                            requireView().findViewById<ToggleButton>(R.id.button_N_mareggiata_ottimale).isChecked = true
                        }

                        if (arrayDir[1] == "1") {
                            requireView().findViewById<ToggleButton>(R.id.button_S_mareggiata_ottimale).isChecked = true
                        }

                        if (arrayDir[2] == "1") {
                            requireView().findViewById<ToggleButton>(R.id.button_W_mareggiata_ottimale).isChecked = true
                        }

                        if (arrayDir[3] == "1") {
                            requireView().findViewById<ToggleButton>(R.id.button_E_mareggiata_ottimale).isChecked = true
                        }

                        if (arrayDir[4] == "1") {
                            requireView().findViewById<ToggleButton>(R.id.button_NW_mareggiata_ottimale).isChecked = true
                        }

                        if (arrayDir[5] == "1") {
                            requireView().findViewById<ToggleButton>(R.id.button_NE_mareggiata_ottimale).isChecked = true
                        }

                        if (arrayDir[6] == "1") {
                            requireView().findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale).isChecked = true
                        }

                        if (arrayDir[7] == "1") {
                            requireView().findViewById<ToggleButton>(R.id.button_SE_mareggiata_ottimale).isChecked = true
                        }
                    })
                }

                //Eliminare la progress bar
                // The progress bar is hidden whether or not settings were applied, on the main
                // looper and only while the dialog is still shown.
                handler.post(Runnable {
                    // view is null once the dialog's view is gone, so it is tested before
                    // requireView, which would throw in that case.
                    if (view?.findViewById<ProgressBar>(R.id.progress_bar_notifica_previsione) != null) {
                        requireView().findViewById<ProgressBar>(R.id.progress_bar_notifica_previsione).visibility = View.GONE
                    }
                })
            }

            // This callback runs off the main thread, so the toast is posted to the main looper. A
            // dialog closed meanwhile has no context, and shows nothing.
            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post(Runnable {
                    context?.let { Toast.makeText(it, it.getString(R.string.request_error), Toast.LENGTH_SHORT).show() }
                })
            }
        })
    }

    /**
     * The choice codes live in local variables captured by the listeners below, not in fields.
     * Each new view therefore starts from the defaults set here, and the save click reads whatever
     * the listeners last stored.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Per onda surfabile, velocità e direzione del vento creare delle variabili
        val view = inflater.inflate(R.layout.fragment_notifica_previsione, container, false)
        // Declared nullable, but every assignment in this method is a string literal, so the !!
        // operators in the save click cannot fail.
        var onda_surfabile: String?
        var surfability: String?
        var vento_speed: String?
        var vento_dir: String?
        // 0 - N   1 - S   2 - W   3 - E   4 - NW   5 - NE   6 - SW   7 - SE
        var direzioniEvidenziate = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0)

        // A group whose switches are never touched is sent with its starting code: "0" for
        // onda_surfabile, empty for the wind codes. surfability is not changed by any listener
        // here and is sent as set.
        onda_surfabile = "0"
        surfability = ""
        vento_speed = ""
        vento_dir = ""

        // Girare l'interruttore se l'allert è attivo
        if(spot.alert) {
            // The spot's own alert flag is shown until the saved status arrives from the server.
            view.findViewById<Switch>(R.id.switch_attiva_notifica_previsione)?.isChecked = true
        }
        // Disattiva automaticamente la mareggiata ideale
        view.findViewById<ToggleButton>(R.id.button_E_mareggiata_ottimale)?.isChecked = false
        // These and the E toggle above start unchecked, and the load then checks only flags equal
        // to "1". They run before the toggle listeners are attached below, so changeColor is not
        // called for these resets.
        view.findViewById<ToggleButton>(R.id.button_S_mareggiata_ottimale)?.isChecked = false
        view.findViewById<ToggleButton>(R.id.button_N_mareggiata_ottimale)?.isChecked = false
        view.findViewById<ToggleButton>(R.id.button_W_mareggiata_ottimale)?.isChecked = false
        view.findViewById<ToggleButton>(R.id.button_NE_mareggiata_ottimale)?.isChecked = false
        view.findViewById<ToggleButton>(R.id.button_SE_mareggiata_ottimale)?.isChecked = false
        view.findViewById<ToggleButton>(R.id.button_NW_mareggiata_ottimale)?.isChecked = false
        view.findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale)?.isChecked = false

        // Closes the dialog without sending anything.
        view.findViewById<ImageButton>(R.id.image_view_fragment_notifica_meteo_chiudi).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        // Gestire le swich sull'altezza dell'onda surfabile
        view.findViewById<Switch>(R.id.switch_zero_uno_notifica_previsione).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Cleared first so that unchecking leaves the group with no code. Checking one
                // switch unchecks the other two, so at most one of the three is on. Unchecking the
                // one that was on fires its listener, which clears the code, so the code is set
                // after them.
                onda_surfabile = ""

                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_uno_due_notifica_previsione).isChecked = false
                    view.findViewById<Switch>(R.id.switch_oltre_due_notifica_previsione).isChecked = false
                    onda_surfabile = "0"
                }
            }
        })

        // Same pattern as the 0-1 switch, storing code "1" for the 1-2 wave switch.
        view.findViewById<Switch>(R.id.switch_uno_due_notifica_previsione).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                onda_surfabile = ""

                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_zero_uno_notifica_previsione).isChecked = false
                    view.findViewById<Switch>(R.id.switch_oltre_due_notifica_previsione).isChecked = false
                    onda_surfabile = "1"
                }
            }
        })

        // Same pattern, storing code "2" for the over-2 wave switch.
        view.findViewById<Switch>(R.id.switch_oltre_due_notifica_previsione).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                onda_surfabile = ""

                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_uno_due_notifica_previsione).isChecked = false
                    view.findViewById<Switch>(R.id.switch_zero_uno_notifica_previsione).isChecked = false
                    onda_surfabile = "2"
                }
            }
        })

        // Gestire le swich sulla velocità del vento
        view.findViewById<Switch>(R.id.switch_vento_zero_sedici_notifica_previsione).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Wind-speed group: "0" for zero-sixteen, "1" for 16-30, "2" for over 30. The
            // clear-then-set order explained for the wave group keeps at most one switch on and
            // vento_speed in step with it.
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                vento_speed = ""

                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_vento_16_30_notifica_previsione).isChecked = false
                    view.findViewById<Switch>(R.id.switch_vento_oltre_30_notifica_previsione).isChecked = false
                    vento_speed = "0"
                }
            }
        })

        view.findViewById<Switch>(R.id.switch_vento_16_30_notifica_previsione).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                vento_speed = ""

                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_vento_zero_sedici_notifica_previsione).isChecked = false
                    view.findViewById<Switch>(R.id.switch_vento_oltre_30_notifica_previsione).isChecked = false
                    vento_speed = "1"
                }
            }
        })

        view.findViewById<Switch>(R.id.switch_vento_oltre_30_notifica_previsione).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                vento_speed = ""

                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_vento_16_30_notifica_previsione).isChecked = false
                    view.findViewById<Switch>(R.id.switch_vento_zero_sedici_notifica_previsione).isChecked = false
                    vento_speed = "2"
                }
            }
        })

        // Gestire le swich sulla direzione del vento
        view.findViewById<Switch>(R.id.switch_vento_onshore_notifica_previsione).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Wind-direction group: "0" onshore, "1" offshore, "2" side, with the same
            // clear-then-set order for vento_dir.
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                vento_dir = ""

                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_vento_offshore_notifica_previsione).isChecked = false
                    view.findViewById<Switch>(R.id.switch_vento_side_notifica_previsione).isChecked = false
                    vento_dir = "0"
                }
            }
        })

        view.findViewById<Switch>(R.id.switch_vento_offshore_notifica_previsione).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                vento_dir = ""

                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_vento_onshore_notifica_previsione).isChecked = false
                    view.findViewById<Switch>(R.id.switch_vento_side_notifica_previsione).isChecked = false
                    vento_dir = "1"
                }
            }
        })

        view.findViewById<Switch>(R.id.switch_vento_side_notifica_previsione).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                vento_dir = ""

                if(isChecked) {
                    view.findViewById<Switch>(R.id.switch_vento_offshore_notifica_previsione).isChecked = false
                    view.findViewById<Switch>(R.id.switch_vento_onshore_notifica_previsione).isChecked = false
                    vento_dir = "2"
                }
            }
        })

        // Gestione dei buttons
        view.findViewById<ToggleButton>(R.id.button_E_mareggiata_ottimale).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            // All eight toggles share changeColor, so the colour follows the checked state whether
            // the user or the loaded settings changed it.
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_S_mareggiata_ottimale).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_N_mareggiata_ottimale).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_W_mareggiata_ottimale).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_SE_mareggiata_ottimale).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_NE_mareggiata_ottimale).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                changeColor(buttonView as Button, isChecked)
            }
        })
        view.findViewById<ToggleButton>(R.id.button_NW_mareggiata_ottimale).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                changeColor(buttonView as Button, isChecked)
            }
        })

        // Save click. It collects the timezone offset, status, the three switch codes and the
        // direction flags, then posts them. The dialog closes only after the server stores them.
        view.findViewById<Button>(R.id.button_attiva_notifica_previsione).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The offset in force now is in milliseconds and includes daylight saving, and the Long division
                // truncates to whole hours. UTC+1 gives 3600000 / 3600000 = 1, while UTC+5:30
                // gives 19800000 / 3600000 = 5, dropping the half hour.
                val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / DateUtils.HOUR_IN_MILLIS

                // Modificare il numero has, in base al clic nell'interruttore
                var has = "0"
                // Status is read from the switch at click time and not kept by a listener: "1"
                // when on, "0" when off.
                if (requireView().findViewById<Switch>(R.id.switch_attiva_notifica_previsione).isChecked) {
                    has = "1"
                }

                // Each toggle's tag, read as text and parsed to an Int, is its slot in
                // direzioniEvidenziate. Tags must be "0" to "7" in the order N, S, W, E, NW, NE,
                // SW, SE, because the load path reads flags in that order, and a missing or
                // non-numeric tag throws here. With only N and SE checked the array becomes [1, 0,
                // 0, 0, 0, 0, 0, 1].
                direzioniEvidenziate[requireView().findViewById<ToggleButton>(R.id.button_E_mareggiata_ottimale).tag.toString().toInt()] = requireView().findViewById<ToggleButton>(R.id.button_E_mareggiata_ottimale).isChecked.toInt()
                direzioniEvidenziate[requireView().findViewById<ToggleButton>(R.id.button_S_mareggiata_ottimale).tag.toString().toInt()] = requireView().findViewById<ToggleButton>(R.id.button_S_mareggiata_ottimale).isChecked.toInt()
                direzioniEvidenziate[requireView().findViewById<ToggleButton>(R.id.button_N_mareggiata_ottimale).tag.toString().toInt()] = requireView().findViewById<ToggleButton>(R.id.button_N_mareggiata_ottimale).isChecked.toInt()
                direzioniEvidenziate[requireView().findViewById<ToggleButton>(R.id.button_W_mareggiata_ottimale).tag.toString().toInt()] = requireView().findViewById<ToggleButton>(R.id.button_W_mareggiata_ottimale).isChecked.toInt()
                direzioniEvidenziate[requireView().findViewById<ToggleButton>(R.id.button_SE_mareggiata_ottimale).tag.toString().toInt()] = requireView().findViewById<ToggleButton>(R.id.button_SE_mareggiata_ottimale).isChecked.toInt()
                direzioniEvidenziate[requireView().findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale).tag.toString().toInt()] = requireView().findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale).isChecked.toInt()
                direzioniEvidenziate[requireView().findViewById<ToggleButton>(R.id.button_NE_mareggiata_ottimale).tag.toString().toInt()] = requireView().findViewById<ToggleButton>(R.id.button_NE_mareggiata_ottimale).isChecked.toInt()
                direzioniEvidenziate[requireView().findViewById<ToggleButton>(R.id.button_NW_mareggiata_ottimale).tag.toString().toInt()] = requireView().findViewById<ToggleButton>(R.id.button_NW_mareggiata_ottimale).isChecked.toInt()

                // The save request carries the same uid, token and spot id as the load. It adds
                // the offset, the switch codes, surfability, the direction flags and the status.
                val url = QueryUrl(TipoUrl.SETALERTSPOT)

                url.addParam("uid", AppPreferences.uid)
                url.addParam("token", AppPreferences.token)
                url.addParam("id_spot", spot.id)
                // The offset is sent as whole hours in decimal text: "1" for UTC+1, "-5" for
                // UTC-5.
                url.addParam("fuso_orario", offset.toString())
                url.addParam("onda_surfabile", onda_surfabile!!)
                url.addParam("surfability", surfability!!)
                url.addParam("vento_speed", vento_speed!!)
                url.addParam("vento_dir", vento_dir!!)
                // contentToString writes "[a, b, ...]" with ", " between values. That is the
                // format the load path strips and splits, so a saved value reads back into the
                // same toggles.
                url.addParam("swell_dir", direzioniEvidenziate.contentToString())
                url.addParam("status", has)

                val client = OkHttpClient()
                val body = url.body.toRequestBody()
                val richiesta = Request.Builder()
                    .method("POST", body)
                    .url(url.urlCompleto)
                    .build()

                // A fresh client again, with the answer on OkHttp's thread. The click handler
                // returns before the server replies.
                client.newCall(richiesta).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // Only a stored save (esito "1") updates the spot and closes the dialog:
                        // an error status, another esito or a body that does not parse is a
                        // failure, shown as onFailure shows it.
                        val esito = try { GsonBuilder().create().fromJson(response.body?.string(), Esito::class.java) } catch (e: JsonParseException) { null }
                        if (!response.isSuccessful || esito?.esito != "1") return onFailure(call, IOException("HTTP " + response.code))
                        // spot.alert takes the status that was sent, and the caller receives the
                        // updated spot on the main thread.
                        spot.alert = has == "1"
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                callbackListenerNotificaMeteo.onDataReceived(spot)
                            }
                        })
                        dismiss()
                    }
                    // No settings are changed on failure, and the dialog stays open. A dialog closed
                    // meanwhile has no context, and shows nothing.
                    override fun onFailure(call: Call, e: IOException) {
                        Handler(Looper.getMainLooper()).post(Runnable {
                            context?.let { Toast.makeText(it, it.getString(R.string.request_error), Toast.LENGTH_SHORT).show() }
                        })
                    }
                })
            }
        })

        return view
    }

    /**
     * A checked toggle gets the swell_directions_cell_sel background with white text. An unchecked
     * one goes back to swell_directions_cell with black text. Only the look changes, and the
     * checked state is read separately on save.
     */
    fun changeColor(buttonView: Button, isChecked: Boolean) {
        if(isChecked) {
            buttonView.setBackgroundResource(R.drawable.swell_directions_cell_sel)
            buttonView.setTextColor(Color.WHITE)
        } else {
            buttonView.setBackgroundResource(R.drawable.swell_directions_cell)
            buttonView.setTextColor(Color.BLACK)
        }
    }
    /**
     * Gives this dialog the app's DialogTheme style.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * Turns true into 1 and false into 0, which gives the flag values stored in
     * direzioniEvidenziate.
     */
    fun Boolean.toInt() = if (this) 1 else 0
}
