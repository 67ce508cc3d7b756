/*
 * Shows one spot's forecast in a dialog. onCreateView wires the close button and the two range
 * toggles, then calls getMeteo, which posts uid, token, spot id and the whole-hour UTC offset
 * through OkHttp. The answer is parsed with Gson into dati on OkHttp's thread and then handed to
 * the main thread. There mostraDati fills up to seven day panels, each getting an hourly table
 * from mostraGiorno and a tide row from mostraMarea, with the impostaCella helpers building single
 * cells. intervalloFasce is the shared state mostraGiorno reads on every redraw, so a toggle only
 * sets it and calls mostraDati again.
 */
package it.dalneren.lineapp.Fragments

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.airbnb.paris.extensions.style
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Fascia
import it.dalneren.lineapp.Model.Marea
import it.dalneren.lineapp.Model.Meteo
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
 * Dialog showing the forecast for the spot whose id is idSpot, loading it once and letting the user
 * switch the hour range without a new request.
 */
class Fragment_dettaglio_meteo(@set:JvmName("setId") var idSpot: String) : DialogFragment() {

    /**
     * Set only in onResponse; mostraDati checks isInitialized, so a toggle tap before the answer
     * draws nothing.
     */
    lateinit var dati: Meteo
    /**
     * Any value other than 1 takes the 00-23 branch in mostraGiorno. It is read when the posted
     * row-building block runs, not when mostraDati is called.
     */
    var intervalloFasce = 1 // 1 => 05-20 , 2 => 00-23

    /**
     * The DialogFragment builds its dialog with this style.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dettaglio_meteo, container, false)

        view.findViewById<ImageButton>(R.id.image_view_chiudi_dettaglio_meteo).setOnClickListener {
            dismiss()
        }

        // Both toggles restyle the pair and redraw from the already loaded dati; before it has
        // arrived, its answer draws the range chosen.
        view.findViewById<TextView>(R.id.dettaglio_meteo_h05_20).setOnClickListener {
            intervalloFasce = 1
            view.findViewById<TextView>(R.id.dettaglio_meteo_h05_20).style(R.style.SegControlItemActive)
            view.findViewById<TextView>(R.id.dettaglio_meteo_h00_23).style(R.style.ForecastSegControlItem)
            mostraDati(view)
        }

        view.findViewById<TextView>(R.id.dettaglio_meteo_h00_23).setOnClickListener {
            intervalloFasce = 2
            view.findViewById<TextView>(R.id.dettaglio_meteo_h00_23).style(R.style.SegControlItemActive)
            view.findViewById<TextView>(R.id.dettaglio_meteo_h05_20).style(R.style.ForecastSegControlItem)
            mostraDati(view)
        }

        // The view passed on here is the one every later callback writes into, so the request
        // starts only once the listeners are set.
        getMeteo(view)

        return view
    }

    private fun getMeteo(view: View){
        view.findViewById<ProgressBar>(R.id.progress_bar_dettaglio_meteo).visibility = View.VISIBLE
        val tz = TimeZone.getDefault()
        // The offset in force now is in ms and includes daylight saving. Integer division keeps whole hours, so
        // +5:30 (19800000 ms) sends 5.
        val fuso = tz.getOffset(System.currentTimeMillis())/3600000 // in millisecondi => 3600000 ms = 1h
        val url = QueryUrl(TipoUrl.GETMETEOBYSPOTID)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_spot", idSpot)
        url.addParam("fuso_orario", fuso.toString())
        // Sent as 1 whichever range is shown. mostraGiorno indexes fasce by hour from 0 to 23, so
        // for the 00-23 range each day's list needs at least 24 entries.
        url.addParam("flag_24h", "1")

        val client = OkHttpClient()
        // toRequestBody is called without a media type, so the body carries no content type of its
        // own.
        val body = url.body.toRequestBody()
        val request: Request = Request.Builder()
            .method("POST", body)
            .url(url.urlCompleto)
            .build()

        // enqueue runs the callbacks on an OkHttp background thread, which is why every view
        // change below is posted to the main looper.
        client.newCall(request).enqueue(object: Callback {

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so its text is kept for parsing. A body that does
                // not parse, or an empty one, is a failure, shown as onFailure shows it.
                val json = response.body?.string()
                val builder = GsonBuilder()
                val gson = builder.create()
                dati = (try { gson.fromJson(json, Meteo::class.java) } catch (e: JsonParseException) { null })
                    ?: return onFailure(call, IOException("risposta non leggibile"))
                Handler(Looper.getMainLooper()).post {//Perform on UiThread.
                    // Only an esito of exactly 0 counts as no results. A missing esito, or any
                    // other value such as 1, goes on to draw the data.
                    if (dati.esito != null && dati.esito == 0) {
                        view.findViewById<TextView>(R.id.textview_noresults_dettaglio_meteo).visibility = View.VISIBLE
                    } else {
                        mostraDati(view)
                        view.findViewById<ScrollView>(R.id.scrollView3).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.textview_noresults_dettaglio_meteo).visibility = View.GONE
                    }
                    // Runs in both branches, so a parsed answer always ends the loading state.
                    view.findViewById<ProgressBar>(R.id.progress_bar_dettaglio_meteo).visibility = View.GONE
                }
            }

        override fun onFailure(call: Call, e: IOException) {
            // A dialog closed meanwhile has no context, and shows nothing.
            Handler(Looper.getMainLooper()).post {//Perform on UiThread.
                context?.let { Toast.makeText(it, it.getString(R.string.request_error), Toast.LENGTH_SHORT).show() }
            }
        }

        })

    }

    fun mostraDati(view: View){
        if (!::dati.isInitialized) return
        // Slot order matters: entry i of dati.meteo is drawn into giorno_(i+1), so the first day
        // of the answer fills giorno_1.
        val views: MutableList<View> = ArrayList()
        views.add(view.findViewById(R.id.giorno_1))
        views.add(view.findViewById(R.id.giorno_2))
        views.add(view.findViewById(R.id.giorno_3))
        views.add(view.findViewById(R.id.giorno_4))
        views.add(view.findViewById(R.id.giorno_5))
        views.add(view.findViewById(R.id.giorno_6))
        views.add(view.findViewById(R.id.giorno_7))

        // A null or empty day list shows the no-results text instead and leaves the panels
        // untouched.
        if (dati.meteo != null && dati.meteo!!.isNotEmpty()) {
            for (i in 0..dati.meteo!!.size-1) {
                views[i].findViewById<TextView>(R.id.textview_dettaglio_meteo_giorno).text = dati.meteo!![i].data
                // Column headers take their units from MainActivity's fields at draw time.
                views[i].findViewById<TextView>(R.id.tableview_dettaglio_meteo_header_temperatura).text = MainActivity.umTemperatura
                views[i].findViewById<TextView>(R.id.tableview_dettaglio_meteo_header_vento).text = MainActivity.umVelocita
                // Each day panel holds its own table with the same id, so the lookup is made
                // inside views[i] and not in the whole dialog. fasce and maree are asserted
                // non-null per day.
                mostraGiorno(views[i].findViewById(R.id.tableview_dettaglio_meteo_giorno_1), dati.meteo!![i].fasce!!)
                mostraMarea(views[i], dati.meteo!![i].maree!!)
            }
        }
        else{
            view.findViewById<TextView>(R.id.textview_noresults_dettaglio_meteo).visibility = View.VISIBLE
        }
    }

    private fun mostraMarea(include: View, maree: List<Marea>) {
        // Posted even when called on the main thread, so the tides are written after mostraDati
        // has returned.
        Handler(Looper.getMainLooper()).post {//Perform on UiThread.
            // Mirrors the tide curve depending on whether the first tide is higher than the
            // second, comparing the heights as numbers.
            if (maree[0].altezza.toFloat() > maree[1].altezza.toFloat()) {
                // The sign of scaleX flips the curve image horizontally; 1 keeps it as drawn.
                include.findViewById<ImageView>(R.id.imageview_sinusoide_maree).scaleX = 1f
            } else {
                include.findViewById<ImageView>(R.id.imageview_sinusoide_maree).scaleX = -1f
            }
            // The first three tides are always written, so each day needs at least three entries.
            // When there are only three, the fourth slot keeps whatever text it already had.
            include.findViewById<TextView>(R.id.tableview_dati_maree_orario1).text = maree[0].orario
            include.findViewById<TextView>(R.id.tableview_dati_maree_datomarea1).text = "${maree[0].altezza} ${MainActivity.umAltezza}"
            include.findViewById<TextView>(R.id.tableview_dati_maree_orario2).text = maree[1].orario
            include.findViewById<TextView>(R.id.tableview_dati_maree_datomarea2).text = "${maree[1].altezza} ${MainActivity.umAltezza}"
            include.findViewById<TextView>(R.id.tableview_dati_maree_orario3).text = maree[2].orario
            include.findViewById<TextView>(R.id.tableview_dati_maree_datomarea3).text = "${maree[2].altezza} ${MainActivity.umAltezza}"
            if(maree.size > 3) {
                include.findViewById<TextView>(R.id.tableview_dati_maree_orario4).text =
                    maree[3].orario
                include.findViewById<TextView>(R.id.tableview_dati_maree_datomarea4).text =
                    "${maree[3].altezza} ${MainActivity.umAltezza}"
            }
        }
    }

    private fun mostraGiorno(tl: TableLayout, fasce: List<Fascia>) {
        Handler(Looper.getMainLooper()).post {//Perform on UiThread.
            // A dialog closed before the answer has no context to build the rows with.
            if (context == null) return@post
            // The count includes the header row at index 0, which the removal below keeps.
            val intervalloEffettivo = tl.childCount
            var startIntervallo: Int
            var finoIntervallo: Int
            if(intervalloFasce == 1){ //05-20
                startIntervallo = 5
                finoIntervallo = 20
            }else{ //00-23
                startIntervallo = 0
                finoIntervallo = 23
            }
            // Drops the rows of the previous draw so a toggle replaces the table instead of
            // appending to it. For example, a header plus 16 rows gives 17 children and removes 16
            // from index 1, while a first draw with only the header removes 0.
            tl.removeViews(1, intervalloEffettivo-1)
            // Both ends are inclusive: 5..20 builds 16 rows and 0..23 builds 24. i is the position
            // in fasce, while the printed hour comes from each entry's fascia field.
            for (i in startIntervallo..finoIntervallo) {
                val tr = TableRow(context)
                var fascia = fasce[i].fascia.toString()
                // Pads single digits so hours line up, turning 7 into "07".
                if(fascia.length<2){
                    fascia = "0$fascia"
                }
                tr.addView(impostaCella1(fascia), 0)
                // Stripes follow the hour index and not the row position, so in the 05-20 range
                // the first row (i = 5) gets the light background.
                if (i % 2 == 0) {
                    tr.setBackgroundResource(R.color.colorPrimaryDark)
                }else{
                    tr.setBackgroundResource(R.drawable.forecast_table_row_light)
                }
                tr.addView(impostaCella2("${fasce[i].surfabile_min}-${fasce[i].surfabile_max}"), 1)
                // A giudizio outside 1 to 5 passes 0 on as the image resource.
                tr.addView(impostaCella3(getSmile(fasce[i].giudizio)), 2)
                tr.addView(impostaCella4(fasce[i].mareggiata_altezza_m), 3)
                tr.addView(impostaCella4(fasce[i].mareggiata_periodo), 4)
                // The same arrow drawable serves swell and wind direction, each rotated by its own
                // value through impostaCella5.
                tr.addView(impostaCella5(R.drawable.forecast_arrow, fasce[i].mareggiata_direzione.toFloat()), 5)
                tr.addView(impostaCella4(fasce[i].temp_acqua), 6)
                tr.addView(impostaCella5(R.drawable.forecast_arrow, fasce[i].vento_dir.toFloat()), 7)
                tr.addView(impostaCella4(fasce[i].vento_speed), 8)
                tr.addView(impostaCella4(fasce[i].gust), 9)
                tl.addView(tr)
            }
        }
    }

    /**
     * The hour cell is styled in code, while the other text cells use the ForecastTableText style.
     */
    private fun impostaCella1(testo: String): TextView {
        val tv = TextView(context)
        tv.gravity = Gravity.CENTER
        tv.setTextColor(Color.WHITE)
        tv.textSize = 12f
        tv.text = testo
        return tv
    }

    private fun impostaCella2(testo: String): TextView {
        val tv = TextView(context)
        tv.style(R.style.ForecastTableText)
        // setPadding takes pixels, so this spacing does not scale with screen density.
        tv.setPadding(0, 9, 0, 9)
        tv.setBackgroundResource(R.drawable.forecast_table_cell_left)
        tv.gravity = Gravity.CENTER
        tv.text = testo
        return tv
    }

    private fun impostaCella3(icona: Int): ImageView {
        val iv = ImageView(context)
        iv.setPadding(0, 9, 0, 10)
        iv.setImageResource(icona)
        iv.setBackgroundResource(R.drawable.forecast_table_cell_right)
        return iv
    }

    /**
     * Shared by every numeric column: wave height, period, water temperature, wind speed and gust.
     */
    private fun impostaCella4(testo: String): TextView {
        val tv = TextView(context)
        tv.gravity = Gravity.CENTER_HORIZONTAL
        tv.style(R.style.ForecastTableText)
        tv.text = testo
        return tv
    }

    private fun impostaCella5(image: Int, rotazione: Float): ImageView {
        val iv = ImageView(context)
        iv.setPadding(0, 8, 0, 0)
        iv.setImageResource(image)
        // The value is multiplied by 63.66 to get degrees of rotation, so a value of 2 turns the
        // arrow 127.32 degrees.
        iv.rotation = rotazione * 63.66f
        return iv
    }

    /**
     * Codes 1 to 5 each have their own icon, and every other code falls through and returns 0.
     */
    private fun getSmile(code: Int): Int {
        var icona = 0
        when(code){
            1 -> icona = R.drawable.smile1_icon
            2 -> icona = R.drawable.smile2_icon
            3 -> icona = R.drawable.smile3_icon
            4 -> icona = R.drawable.smile4_icon
            5 -> icona = R.drawable.smile5_icon
        }
        return icona
    }

}
