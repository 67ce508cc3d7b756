/*
 * Renders the dashboard rows of followed spots, each with the spot name and five day slots showing
 * a date, a surfability smile and a min–max wave height. onBindViewHolder gathers each slot's five
 * views into an ElementiMeteoDash, fills one slot per entry of the spot's meteo list and hides the
 * rest. Tapping the name calls getSpot, which posts a query on an OkHttp background thread. A
 * usable answer is handed to the main looper, where the detail fragment replaces the main frame
 * through the activity's fragment manager.
 */
package it.dalneren.lineapp.Adapter

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import it.dalneren.lineapp.Fragments.Fragment_dettaglio_spot
import it.dalneren.lineapp.Fragments.Fragment_spot
import it.dalneren.lineapp.Model.RicercaSpot
import it.dalneren.lineapp.Model.SpotDash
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

/**
 * context must be an AppCompatActivity because its supportFragmentManager performs the detail
 * transaction in getSpot.
 */
class MeteoAdapterDash(val previsioni: List<SpotDash>, val context: AppCompatActivity) : RecyclerView.Adapter<CustomViewHolder>() {
    override fun getItemCount(): Int {
        return previsioni.size
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        val spotCell = layoutInflater.inflate(R.layout.riga_spot_seguiti_dashboard, parent, false)

        // Replaces the params inflate derived from the XML, so each cell matches the parent in
        // both width and height.
        spotCell.layoutParams = ViewGroup.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

        return CustomViewHolder(spotCell)
    }

    /**
     * Maps the strings "1" to "5" to the matching smile drawable; any other value, including an
     * empty one, yields 0, which names no drawable resource.
     */
    fun getSurfability(surfability:String):Int{
        when(surfability){
            "1" -> {
                return R.drawable.smile1_icon_on
            }
            "2" -> {
                return R.drawable.smile2_icon_on
            }
            "3" -> {
                return R.drawable.smile3_icon_on
            }
            "4" -> {
                return R.drawable.smile4_icon_on
            }
            "5" -> {
                return R.drawable.smile5_icon_on
            }
        }
        return 0
    }
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

        // Index order matters: slot 0 is today and slots 1 to 4 are the following days, and meteo
        // entry i is written into elementi[i].
        val elementi = ArrayList<ElementiMeteoDash>()

        val nome = holder.view.findViewById<TextView>(R.id.dashboard_nome_spot)
        nome.text = previsioni[position].nome


        val oggiData = holder.view.findViewById<TextView>(R.id.table_view_spot_seguiti_oggi)
        val oggiImg = holder.view.findViewById<ImageView>(R.id.table_view_spot_seguiti_smile_oggi)
        val oggiMin = holder.view.findViewById<TextView>(R.id.textview_ondamin_oggi)
        val oggiSeparatore = holder.view.findViewById<View>(R.id.sep_1)
        val oggiMax = holder.view.findViewById<TextView>(R.id.textview_ondamax_oggi)
        val e1 = ElementiMeteoDash(oggiData, oggiImg, oggiMin, oggiSeparatore, oggiMax)
        elementi.add(e1)

        val uno = holder.view.findViewById<TextView>(R.id.table_view_spot_seguiti_giorno1)
        val imgUno = holder.view.findViewById<ImageView>(R.id.table_view_spot_seguiti_smile_giorno1)
        val unoMin = holder.view.findViewById<TextView>(R.id.textview_ondamin_giorno1)
        val unoSeparatore = holder.view.findViewById<View>(R.id.sep_2)
        val unoMax = holder.view.findViewById<TextView>(R.id.textview_ondamax_giorno1)
        val e2 = ElementiMeteoDash(uno, imgUno, unoMin, unoSeparatore, unoMax)
        elementi.add(e2)

        val due = holder.view.findViewById<TextView>(R.id.table_view_spot_seguiti_giorno2)
        val imgDue = holder.view.findViewById<ImageView>(R.id.table_view_spot_seguiti_smile_giorno2)
        val dueMin = holder.view.findViewById<TextView>(R.id.textview_ondamin_giorno2)
        val dueSeparatore = holder.view.findViewById<View>(R.id.sep_3)
        val dueMax = holder.view.findViewById<TextView>(R.id.textview_ondamax_giorno2)
        val e3 = ElementiMeteoDash(due, imgDue, dueMin, dueSeparatore, dueMax)
        elementi.add(e3)

        val tre = holder.view.findViewById<TextView>(R.id.table_view_spot_seguiti_giorno3)
        val imgTre = holder.view.findViewById<ImageView>(R.id.table_view_spot_seguiti_smile_giorno3)
        val treMin = holder.view.findViewById<TextView>(R.id.textview_ondamin_giorno3)
        val treSeparatore = holder.view.findViewById<View>(R.id.sep_4)
        val treMax = holder.view.findViewById<TextView>(R.id.textview_ondamax_giorno3)
        val e4 = ElementiMeteoDash(tre, imgTre, treMin, treSeparatore, treMax)
        elementi.add(e4)

        val quattro = holder.view.findViewById<TextView>(R.id.table_view_spot_seguiti_giorno4)
        val imgQuattro = holder.view.findViewById<ImageView>(R.id.table_view_spot_seguiti_smile_giorno4)
        val quattroMin = holder.view.findViewById<TextView>(R.id.textview_ondamin_giorno4)
        val quattroSeparatore = holder.view.findViewById<View>(R.id.sep_5)
        val quattroMax = holder.view.findViewById<TextView>(R.id.textview_ondamax_giorno4)
        val e5 = ElementiMeteoDash(quattro, imgQuattro, quattroMin, quattroSeparatore, quattroMax)
        elementi.add(e5)

        // Last index of the forecast list; an empty list gives -1 and skips the fill loop. Slots
        // exist for five days, so entries map one-to-one onto indices 0 to 4.
        var previsioniSize = previsioni[position].meteo.size-1

        if(previsioniSize>=0){
            for(i in 0..previsioniSize){
                // Visibility is set back explicitly because holders are recycled, and a row that
                // hid slots for a shorter list would otherwise keep them hidden.
                elementi[i].data.visibility = View.VISIBLE
                elementi[i].smile.visibility = View.VISIBLE
                elementi[i].max.visibility = View.VISIBLE
                elementi[i].separatore.visibility = View.VISIBLE
                elementi[i].min.visibility = View.VISIBLE
                elementi[i].data.text = previsioni[position].meteo[i].giorno
                val imgSrc = getSurfability(previsioni[position].meteo[i].surfability)
                elementi[i].smile.setImageResource(imgSrc)
                elementi[i].max.text = previsioni[position].meteo[i].onda_surfabile_max
                elementi[i].min.text = previsioni[position].meteo[i].onda_surfabile_min
            }
        }
        // Now the forecast count and the first slot to hide. With 3 entries it goes from 2 to 3
        // and slots 3 and 4 are hidden; with 0 it goes from -1 to 0 and all five are hidden; with
        // 5 the range 5..4 is empty.
        previsioniSize += 1

        // Hide the day slots that have no forecast
        for(i in previsioniSize..4){
            // INVISIBLE rather than GONE keeps the empty slots' space, so the filled ones stay in
            // their columns.
            elementi[i].data.visibility = View.INVISIBLE
            elementi[i].smile.visibility = View.INVISIBLE
            elementi[i].max.visibility = View.INVISIBLE
            elementi[i].separatore.visibility = View.INVISIBLE
            elementi[i].min.visibility = View.INVISIBLE
        }

        val spotName = holder.view.findViewById<TextView>(R.id.dashboard_nome_spot)
        // The listener is set again on every bind, so a recycled holder captures the position it
        // currently shows.
        spotName.setOnClickListener {
            getSpot(previsioni[position].id)
        }
    }

    /**
     * Sends uid and token from AppPreferences plus the spot id as a POST, using a new OkHttpClient
     * on each tap. enqueue runs the callback off the main thread, which is why the UI work is
     * posted to the main looper.
     */
    private fun getSpot(id_spot :String) {
        val url = QueryUrl(TipoUrl.QUERYSPOT)

        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_spot",id_spot, false, true)

        val urlCompleto = url.urlCompleto
        val body = url.body

        val client = OkHttpClient()

        // No media type is passed, so the body is sent without a Content-Type of its own.
        val requestBody = body.toRequestBody()

        val request = Request.Builder().method("POST",requestBody).url(urlCompleto).build()

        client.newCall(request).enqueue(object : Callback{
            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body and closes it; a missing body gives null, which
                // Gson turns into a null spot.
                val body = response.body?.string()
                val gson = GsonBuilder().create()

                // An error answer, or one without the spot, opens nothing, as a failed request.
                val spot = try { if (response.isSuccessful) gson.fromJson(body, RicercaSpot::class.java) else null } catch (e: JsonParseException) { null }
                // Non-2xx codes, unparsable JSON and answers without dati all end in onFailure,
                // which only logs; onResponse then returns without touching the UI.
                if (spot?.dati == null) return onFailure(call, IOException("HTTP " + response.code))

                // The transaction is committed on the main looper. An activity stopped meanwhile
                // takes no transaction, so the spot is then not opened.
                Handler(Looper.getMainLooper()).post {
                    // spot.dati is known non-null here from the check above, so its id can be read
                    // directly.
                    val fragment = Fragment_dettaglio_spot(spot.dati.id)
                    val manager = context.supportFragmentManager
                    if (manager.isStateSaved) return@post

                    // Fragment_spot.presetDettaglioSpot is static shared state, written on the
                    // main thread before the fragment is shown.
                    Fragment_spot.presetDettaglioSpot = "generale"


                    val ft = manager.beginTransaction()
                    // The first two animations play on this replace; the last two play when the
                    // back stack is popped.
                    ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                            R.anim.fragment_slide_left_exit,
                            R.anim.fragment_slide_right_enter,
                            R.anim.fragment_slide_right_exit)
                    // Adding to the back stack lets Back return to the dashboard with the
                    // right-slide animations.
                    ft.replace(R.id.frame_layout_main, fragment).addToBackStack(null).commit()
                }
            }

            // Network errors and the answers rejected in onResponse only print a line; nothing is
            // shown to the user.
            override fun onFailure(call: Call, e: IOException) {
                println("Errore nell'esecuzione della richiesta")
            }

        })
    }
}
