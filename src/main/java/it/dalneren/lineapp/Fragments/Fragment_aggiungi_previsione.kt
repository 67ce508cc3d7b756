/*
 * Shows a dialog where the user turns on one switch in each of four groups of three (giorno, onda,
 * vento, periodo), types a text and posts a forecast for the given Scuola. Each group writes "1",
 * "2" or "3" into its own string field, or "" when no switch in the group is on. The add button
 * checks only giorno, locks the UI and calls salvaPrevisione. That method packs the fields, the
 * stored uid and token, the text and an hour offset into a QueryUrl. It sends them as an OkHttp
 * POST whose reply goes to SalvaPrevisioneCallback.
 */
package it.dalneren.lineapp.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.DisabilitaPulsanti
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl
import java.util.TimeZone
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * scuola supplies the id sent as id_spot when the forecast is saved.
 */
class Fragment_aggiungi_previsione(var scuola: Scuola, var callBack: CallBackListenerAdd) : DialogFragment() {
    /**
     * The close button sets this to true right before dismissing the dialog.
     */
    var soloChiudi : Boolean = false
    /**
     * "" means no day switch is on; the add button shows a toast instead of sending while it stays
     * empty.
     */
    var giorno = ""
    /**
     * onda, vento and periodo follow the same "" or "1" to "3" rule but are not checked before
     * sending, so any of them can go out empty.
     */
    var onda = ""
    var vento = ""
    var periodo = ""
    /**
     * Gives the dialog the app's DialogTheme style instead of the default dialog theme.
     */
    override fun getTheme() = R.style.DialogTheme
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        val view= inflater.inflate(R.layout.fragment_aggiungi_previsione, container, false)
        view.findViewById<ImageButton>(R.id.button_chiudi_add_previsione).setOnClickListener {
            soloChiudi=true
            dismiss()
        }

        view.findViewById<Button>(R.id.button_aggiungi_previsione).setOnClickListener {
            // Nothing is sent until a day is picked; the other three groups may still be empty
            // here.
            if (giorno!="") {
            // requireView() is safe to call here because a click can only arrive after
            // onCreateView has returned the view.
            val disabilitaPulsanti = DisabilitaPulsanti(
                    requireView().findViewById<Button>(R.id.button_aggiungi_previsione),
                    requireView().findViewById<LinearLayout>(R.id.layout_please_wait),
                    requireView().findViewById<TextView>(R.id.text_view_operazione_in_corso))
                disabilitaPulsanti.disabilita()
                // context!! throws if the fragment is no longer attached when the button is
                // tapped.
                disabilitaPulsanti.progress(true, context!!.getString(R.string.please_wait))
                // The button stays disabled from here on; salvaPrevisione itself only enqueues the
                // request and returns at once.
                salvaPrevisione()
            }else Toast.makeText(context,context!!.getString(R.string.forecast_choose_day),Toast.LENGTH_SHORT).show()
        }
        // The three day switches behave like radio buttons. Unchecking a switch that was on fires
        // its own listener, which sets giorno to "". This is why giorno="1" is assigned after the
        // other two are unchecked, so the value is not wiped. Example: with "2" on, tapping this
        // switch clears giorno through the "2" listener, then sets it to "1".
        view.findViewById<Switch>(R.id.switch_prev_giornoprevisione_domani).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_giornoprevisione_duegiorni).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_giornoprevisione_tregiorni).isChecked=false
                giorno="1"
            } else {
                // Turning off the active switch by hand leaves the group with no choice.
                giorno =""
            }
        }
        view.findViewById<Switch>(R.id.switch_prev_giornoprevisione_duegiorni).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_giornoprevisione_domani).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_giornoprevisione_tregiorni).isChecked=false
                giorno="2"
            } else {
                giorno =""
            }
        }
        view.findViewById<Switch>(R.id.switch_prev_giornoprevisione_tregiorni).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_giornoprevisione_duegiorni).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_giornoprevisione_domani).isChecked=false
                giorno="3"
            } else {
                giorno =""
            }
        }
        // The onda group repeats the day pattern with the same unchecking order.
        view.findViewById<Switch>(R.id.switch_prev_altmareggiata_piccola).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_altmareggiata_media).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_altmareggiata_grande).isChecked=false
                onda="1"
            } else {
                onda =""
            }
        }
        view.findViewById<Switch>(R.id.switch_prev_altmareggiata_media).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_altmareggiata_piccola).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_altmareggiata_grande).isChecked=false
                onda="2"
            } else {
                onda =""
            }
        }
        view.findViewById<Switch>(R.id.switch_prev_altmareggiata_grande).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_altmareggiata_media).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_altmareggiata_piccola).isChecked=false
                onda="3"
            } else {
                onda =""
            }
        }
        // The vento group uses the same radio-style pattern.
        view.findViewById<Switch>(R.id.switch_prev_vento_quasi_assente).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_vento_moderato).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_vento_forte).isChecked=false
                vento="1"
            } else {
                vento =""
            }
        }
        view.findViewById<Switch>(R.id.switch_prev_vento_moderato).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_vento_quasi_assente).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_vento_forte).isChecked=false
                vento="2"
            } else {
                vento =""
            }
        }
        view.findViewById<Switch>(R.id.switch_prev_vento_forte).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_vento_moderato).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_vento_quasi_assente).isChecked=false
                vento="3"
            } else {
                vento =""
            }
        }
        // The periodo group uses the same radio-style pattern.
        view.findViewById<Switch>(R.id.switch_prev_periodo1_5).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_periodo6_10).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_periodo10).isChecked=false
                periodo="1"
            } else {
                periodo =""
            }
        }
        view.findViewById<Switch>(R.id.switch_prev_periodo6_10).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_periodo1_5).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_periodo10).isChecked=false
                periodo="2"
            } else {
                periodo =""
            }
        }
        view.findViewById<Switch>(R.id.switch_prev_periodo10).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_prev_periodo6_10).isChecked=false
                view.findViewById<Switch>(R.id.switch_prev_periodo1_5).isChecked=false
                periodo="3"
            } else {
                periodo =""
            }
        }
        return view
    }
    /**
     * Reads the four fields at call time and the text straight from the EditText, so it must run
     * while the view exists.
     */
    fun salvaPrevisione(){
        val queryUrl = QueryUrl(TipoUrl.SETPREVISIONE)
        val tz = TimeZone.getDefault()
        // The offset in force now is in milliseconds and includes daylight saving. Integer division drops
        // any fraction, so +05:30 (19800000 ms) is sent as 5.
        val fusoOrario: Int = tz.getOffset(System.currentTimeMillis())/3600000
        // uid and token come from AppPreferences, so the request carries whatever credentials are
        // stored there at this moment.
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("id_spot", scuola.id)
        queryUrl.addParam("giorno", giorno)
        queryUrl.addParam("mareggiata", onda)
        queryUrl.addParam("vento", vento)
        queryUrl.addParam("periodo", periodo)
        queryUrl.addParam("testo_previsione", requireView().findViewById<EditText>(R.id.edit_text_previsione).text.toString())
        queryUrl.addParam("fuso_orario", fusoOrario.toString())
        val url = queryUrl.urlCompleto
        val requestBody = queryUrl.body
        // Make a request
        val client = OkHttpClient()
        // toRequestBody with no argument sets no content type on the body.
        val request: Request = Request.Builder().method("POST", requestBody.toRequestBody()).url(url).build()
        // enqueue runs the call on an OkHttp background thread. Success or failure is then handled
        // by SalvaPrevisioneCallback, which holds this fragment.
        client.newCall(request).enqueue(SalvaPrevisioneCallback(this))
      
    }
}
