/*
 * Presents a dialog form for a surfer profile and sends the answers to the server. onCreateView
 * inflates the layout and wires the back and save buttons. onViewCreated then attaches listeners
 * that copy each radio group's checked tag and the two free-text fields into string properties,
 * and setValue prefills the views from the Questions object passed in. Because the listeners are
 * attached before the prefill, prefilled answers also reach the properties. salvaImpostazioni
 * reads weight, height and age, posts everything with uid and token, and on a successful reply
 * copies the sent values into the same Questions object and closes the dialog.
 */
package it.dalneren.lineapp.Fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.Model.Questions
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * The Questions instance is kept by reference and its fields are assigned only after a successful
 * save, so whoever passed it in sees the new answers on that same object.
 */
class Fragment_dashboard_impostazioni_profilo(var questions: Questions) : DialogFragment() {
    /**
     * Working copies of the answers, held as the strings that go into the JSON; each starts empty,
     * so a group never checked is sent as an empty string.
     */
    var livelloSurf:String = ""
    var stance: String = ""
    var tipoSpot:String = ""
    var tipoFondale:String = ""
    var tipoOnda:String = ""
    var tipoTavola:String = ""
    var numSurfMese:String = ""
    var spotPreferito:String = ""
    var localitaPreferita:String = ""
    /**
     * Unlike the fields above, peso, altezza and anni have no listeners: salvaImpostazioni reads
     * them from their EditTexts at save time.
     */
    var peso:String = ""
    var altezza:String = ""
    var anni:String = ""

    /**
     * Runs after onCreateView has returned the inflated view, so every findViewById here searches
     * that layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val radio1 =  view.findViewById<RadioGroup>(R.id.radio1)
        val radio2 = view.findViewById<RadioGroup>(R.id.radio2)
        val radio3 =  view.findViewById<RadioGroup>(R.id.radio3)
        val radio4 =  view.findViewById<RadioGroup>(R.id.radio4)
        val radio5 =  view.findViewById<RadioGroup>(R.id.radio5)
        val radio6 = view.findViewById<RadioGroup>(R.id.radio6)
        val radio7 =  view.findViewById<RadioGroup>(R.id.radio7)

        // Each group stores the tag of the checked button, not its id or label, so the value sent
        // depends on the tags set in the layout.
        radio1.setOnCheckedChangeListener { group, checkedId ->
            val radio = view.findViewById<RadioButton>(checkedId)
            livelloSurf = radio.tag.toString()
        }

        radio2.setOnCheckedChangeListener { group, checkedId ->
            val radio = view.findViewById<RadioButton>(checkedId)
            stance = radio.tag.toString()
        }

        radio3.setOnCheckedChangeListener { group, checkedId ->
            val radio = view.findViewById<RadioButton>(checkedId)
            tipoSpot = radio.tag.toString()
        }

        radio4.setOnCheckedChangeListener { group, checkedId ->
            val radio = view.findViewById<RadioButton>(checkedId)
            tipoFondale = radio.tag.toString()
        }

        radio5.setOnCheckedChangeListener { group, checkedId ->
            val radio = view.findViewById<RadioButton>(checkedId)
            tipoOnda = radio.tag.toString()
        }

        radio6.setOnCheckedChangeListener { group, checkedId ->
            val radio = view.findViewById<RadioButton>(checkedId)
            tipoTavola = radio.tag.toString()
        }

        radio7.setOnCheckedChangeListener { group, checkedId ->
            val radio = view.findViewById<RadioButton>(checkedId)
            numSurfMese = radio.tag.toString()
        }

        // The two free-text fields are tracked on every keystroke, unlike weight, height and age,
        // which are read only when saving.
        val editTextSpotLocationSolita = view.findViewById<EditText>(R.id.edit_text_spot_location_solita)
        editTextSpotLocationSolita.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Blank or emptied text does not overwrite the property, so clearing the field
                // keeps its last non-blank value; for example, typing "Reef" and then deleting it
                // all still sends "Reef".
                if(!s.isNullOrBlank()) {
                    spotPreferito = s.toString()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        val editTextLocalitaPreferita = view.findViewById<EditText>(R.id.edit_text_localita_preferita)
        editTextLocalitaPreferita.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(!s.isNullOrBlank()) {
                    localitaPreferita = s.toString()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // setValue runs last on purpose: checking a button fires its group listener and setText
        // fires the TextWatcher, so an unedited save resends the prefilled answers. Run before the
        // listeners were attached, it would leave those properties empty.
        if(questions != null) {
            setValue()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_dashboard_impostazioni_profilo, container, false)
        val buttonDown = view.findViewById<ImageButton>(R.id.image_view_impostazioni_indietro)
        // Closes without saving: property changes are dropped and the Questions object is left as
        // it was.
        buttonDown.setOnClickListener {
            dismiss()
        }

        val buttonSave = view.findViewById<Button>(R.id.button_salva_impostazioni)
        buttonSave.setOnClickListener {
            salvaImpostazioni()
        }
        return view
    }

    /**
     * The dialog is shown with the app's DialogTheme style instead of the default dialog theme.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * Must run while the view exists, since requireView throws IllegalStateException otherwise; it
     * is only called from the save button, which belongs to that view.
     */
    fun salvaImpostazioni(){
        val pesoInFragment = requireView().findViewById<EditText>(R.id.edit_text_peso)
        peso = pesoInFragment.text.toString()
        val altezzaInFragment = requireView().findViewById<EditText>(R.id.edit_text_altezza)
        altezza = altezzaInFragment.text.toString()
        val anniInFragment = requireView().findViewById<EditText>(R.id.edit_text_anni)
        anni = anniInFragment.text.toString()

        // The request carries uid and token from AppPreferences plus one "questions" parameter
        // holding all twelve answers as a single JSON object.
        val queryUrl = QueryUrl(TipoUrl.SETDASHBOARDSETTINGS)
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        // Values are quoted and escaped so that user text cannot break the JSON
        queryUrl.addParam("questions", "{\"livello_surf\": ${JSONObject.quote(livelloSurf)}, \"stance\": ${JSONObject.quote(stance)}, \"tipo_spot\": ${JSONObject.quote(tipoSpot)}, " +
                        "\"tipo_fondale\": ${JSONObject.quote(tipoFondale)}, \"num_surf_mese\": ${JSONObject.quote(numSurfMese)}, \"spot_preferito\": ${JSONObject.quote(spotPreferito)}, \"localita_preferita\": ${JSONObject.quote(localitaPreferita)}, " +
                        "\"peso\": ${JSONObject.quote(peso)}, \"altezza\": ${JSONObject.quote(altezza)}, \"anni\": ${JSONObject.quote(anni)}, \"tipo_onda\": ${JSONObject.quote(tipoOnda)}, \"tipo_tavola\": ${JSONObject.quote(tipoTavola)}}", false)
        // The URL and body both come from the QueryUrl assembled above; the body string is sent as
        // the POST payload.
        val url = queryUrl.urlCompleto

        val body = queryUrl.body

        // A new client is created for every save; the call is enqueued, so this method returns at
        // once and the outcome arrives in one of the two callbacks.
        val okHttpClient = OkHttpClient()
        val requestBody = body.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(url).build()

        okHttpClient.newCall(request)
            .enqueue(object : Callback {
                // OkHttp calls this for any HTTP response, whatever its status code. The body is
                // read, which also closes it: an error status, an esito other than "1" or a body
                // that does not parse is a failure, shown as onFailure shows it.
                override fun onResponse(call: Call, response: Response) {
                    // A missing body gives a null string, for which Gson returns null, and
                    // malformed JSON throws JsonParseException, also mapped to null; either way
                    // esito ends up null.
                    val esito = try { GsonBuilder().create().fromJson(response.body?.string(), Esito::class.java) } catch (e: JsonParseException) { null }
                    // Any failure leaves here through onFailure; for example, a 200 reply whose
                    // esito is "0" produces IOException("HTTP 200") and the same error toast as a
                    // network error.
                    if (!response.isSuccessful || esito?.esito != "1") return onFailure(call, IOException("HTTP " + response.code))

                    // The sent values are copied into questions only after the server confirms, so
                    // a rejected save leaves the caller's data unchanged.
                    questions.livello_surf = livelloSurf
                    questions.stance = stance
                    questions.tipo_spot = tipoSpot
                    questions.tipo_fondale = tipoFondale
                    questions.tipo_onda = tipoOnda
                    questions.tipo_tavola = tipoTavola
                    questions.num_surf_mese = numSurfMese
                    questions.spot_preferito = spotPreferito
                    questions.localita_preferita = localitaPreferita
                    // Height, weight and age are the values sent, read from the views at save time.
                    questions.peso = peso
                    questions.altezza = altezza
                    questions.anni = anni

                    // Closes the dialog only after the answers have been stored. A failure leaves
                    // it open so the user can retry; a dialog already closed stays closed.
                    dismiss()
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Toast needs the main thread, while this callback runs on an OkHttp worker,
                    // so the message is posted to the main looper. A dialog closed meanwhile has no
                    // context, and shows nothing.
                    val handler = Handler(Looper.getMainLooper())
                    // The Toast uses the fragment's context at the moment the posted block runs on
                    // the main thread, not when the failure happened.
                    handler.post{
                        context?.let { Toast.makeText(it, it.getString(R.string.request_error), Toast.LENGTH_SHORT).show() }
                    }
                }
            })
    }

    /**
     * Turns each stored code into the matching radio button. Within each when a code maps to one
     * button; any code without a branch, including an empty string, leaves that group unchecked
     * and its property empty.
     */
    fun setValue(){
        // Example: livello_surf "3" checks radio1_intermedio, which fires radio1's listener and
        // sets livelloSurf to that button's tag.
        when(questions.livello_surf) {
            "1" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio1_principiante)
                radio.isChecked = true
            }
            "2" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio1_principiante_intermedio)
                radio.isChecked = true
            }
            "3" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio1_intermedio)
                radio.isChecked = true
            }
            "4" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio1_avanzato)
                radio.isChecked = true
            }
        }

        // Stance uses "0" for goofy and "1" for regular; unlike the level, the remaining groups
        // number their codes from "0".
        when(questions.stance) {
            "0" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio2_goofy)
                radio.isChecked = true
            }
            "1" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio2_regular)
                radio.isChecked = true
            }
        }

        when(questions.tipo_spot) {
            "0" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio3_pointbreak)
                radio.isChecked = true
            }
            "1" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio3_reef)
                radio.isChecked = true
            }
            "2" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio3_beachbreak)
                radio.isChecked = true
            }
            "3" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio3_rivermouth)
                radio.isChecked = true
            }
        }

        when(questions.tipo_fondale) {
            "0" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio4_sabbia)
                radio.isChecked = true
            }
            "1" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio4_roccia)
                radio.isChecked = true
            }
            "2" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio4_coral)
                radio.isChecked = true
            }
        }

        when(questions.tipo_onda) {
            "0" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio5_destra)
                radio.isChecked = true
            }
            "1" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio5_sinistra)
                radio.isChecked = true
            }
            "2" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio5_entrambe)
                radio.isChecked = true
            }
        }

        // Board type has the most codes, "0" to "8", one per board button, ending with
        // radio6_other.
        when(questions.tipo_tavola) {
            "0" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio6_shortboard)
                radio.isChecked = true
            }
            "1" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio6_longboard)
                radio.isChecked = true
            }
            "2" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio6_hybrid)
                radio.isChecked = true
            }
            "3" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio6_fish)
                radio.isChecked = true
            }
            "4" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio6_malibu)
                radio.isChecked = true
            }
            "5" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio6_funboard)
                radio.isChecked = true
            }
            "6" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio6_gun)
                radio.isChecked = true
            }
            "7" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio6_foamboard)
                radio.isChecked = true
            }
            "8" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio6_other)
                radio.isChecked = true
            }
        }

        // Codes "0" to "3" select the ride-count buttons named 0_2, 2_5, 5_10 and 10.
        when(questions.num_surf_mese) {
            "0" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio7_0_2)
                radio.isChecked = true
            }
            "1" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio7_2_5)
                radio.isChecked = true
            }
            "2" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio7_5_10)
                radio.isChecked = true
            }
            "3" -> {
                val radio = requireView().findViewById<RadioButton>(R.id.radio7_10)
                radio.isChecked = true
            }
        }

        // These two setText calls fire the TextWatchers, so non-blank stored text also fills
        // spotPreferito and localitaPreferita.
        requireView().findViewById<EditText>(R.id.edit_text_spot_location_solita).setText(questions.spot_preferito)
        requireView().findViewById<EditText>(R.id.edit_text_localita_preferita).setText(questions.localita_preferita)
        // Height, weight and age only fill the views here; their properties stay empty until
        // salvaImpostazioni reads these views.
        requireView().findViewById<EditText>(R.id.edit_text_altezza).setText(questions.altezza)
        requireView().findViewById<EditText>(R.id.edit_text_peso).setText(questions.peso)
        requireView().findViewById<EditText>(R.id.edit_text_anni).setText(questions.anni)
    }
}
