/*
 * Shows a dialog listing spots fetched from the server, and passes the one the user taps back to
 * the caller. The constructor's tipo picks the request: 1 asks for resources near
 * MainActivity.location, and any other value asks for favourite spots. The POST runs on OkHttp's
 * background thread. Its answer is parsed there, then posted to the main looper, where the list or
 * a no-results message is shown. Each posted block first checks isAdded, so nothing is drawn once
 * the dialog is gone.
 */
package it.dalneren.lineapp.Fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Adapter.CercaSpotAdapter
import it.dalneren.lineapp.Interfacce.CallbackListenerCercaSpot
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.Model.Spot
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
 * callBack gets the chosen spot in seleziona; tipo drives the header text, the request kind and
 * which JSON field is read.
 */
class Fragment_cerca_spot(var callBack: CallbackListenerCercaSpot, var tipo:Int) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_cerca_spot, container, false)
        val layoutManager = LinearLayoutManager(context)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_cerca_spot)
        recyclerView.layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.recycler_view_cerca_spot)
            .addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        view.findViewById<ImageButton>(R.id.button_chiudi_cerca_spot).setOnClickListener {
            dismiss()
        }
        // Only tipo 1 keeps the description text and swaps the title to the surf-report sharing
        // string.
        if(tipo != 1) {
            val textView = view.findViewById<TextView>(R.id.text_view_descrizione)
            textView.visibility = View.GONE
        }else{
            val textview = view.findViewById<TextView>(R.id.textView46)
            textview.text = context!!.getString(R.string.share_surf_report)
        }
        // The fetch starts as soon as the layout exists; the view is handed on so the asynchronous
        // callback can find its widgets.
        getSpots(view)
        return view
    }

    private fun getSpots(view: View){

        // lateinit is enough because both branches below assign it before first use.
        lateinit var url : QueryUrl
        if(tipo == 1){
            url = QueryUrl(TipoUrl.GETRISORSEVICINE)
            url.addParam("location", MainActivity.location,false)
        }else{
            url= QueryUrl(TipoUrl.QUERYSPOT)
            url.addParam("preset","preferiti")
        }

        // Credentials from AppPreferences are added for both request kinds.
        url.addParam("uid",AppPreferences.uid)
        url.addParam("token",AppPreferences.token)
        val client = OkHttpClient()
        val requestBody = url.body.toRequestBody()
        val request = Request.Builder()
            .method("POST",requestBody)
            .url(url.urlCompleto)
            .build()

        // enqueue does not block; onResponse and onFailure run off the main thread, which is why
        // they post to a main-looper Handler.
        client.newCall(request).enqueue(object: Callback{
            override fun onResponse(call: Call, response: Response) {
                // The body can only be consumed once, so it is read into a string here.
                val risposta = response.body?.string()
                val gson = GsonBuilder().create()
                val esito:String
                var spots:List<Spot> = listOf()
                // An error status, or a body that is not the answer (an error page, an empty
                // body), goes the way of a failure.
                val dati: Dati? = try { gson.fromJson(risposta,Dati::class.java) } catch (e: Exception) { null }
                if (!response.isSuccessful || dati == null) return onFailure(call, IOException(response.message))
                esito = dati.esito
                //Spot
                if(tipo == 0){
                    spots = dati.dati
                }else{
                    spots = dati.spots
                }
                // Views may only be touched on the UI thread, so everything after parsing is
                // posted there.
                Handler(Looper.getMainLooper()).post{
                    // the dialog may have been closed before the answer came
                    if (!isAdded) return@post
                    // An esito of "1" means the server accepted the query.
                    if(esito == "1") {
                        if(tipo == 0){ //spot
                            // For tipo 0 an empty list shows the no-results text instead of an
                            // empty adapter; other tipo values get an adapter even when the list
                            // is empty.
                            if(spots.isEmpty()){
                                val textView = view.findViewById<TextView>(R.id.textview_noresults_seleziona_spot)
                                textView.text = context!!.getString(R.string.noresults_spotseguiti_add)
                                textView.visibility = View.VISIBLE
                            }else {
                                view.findViewById<RecyclerView>(R.id.recycler_view_cerca_spot).adapter = CercaSpotAdapter(spots) {
                                    seleziona(it)
                                }
                            }
                        }else if(spots != null) {
                            view.findViewById<RecyclerView>(R.id.recycler_view_cerca_spot).adapter = CercaSpotAdapter(spots) {
                                seleziona(it)
                            }
                        }
                    }else{
                        // With any other esito, the no-results view is shown with the text the
                        // layout gives it.
                        view.findViewById<TextView>(R.id.textview_noresults_seleziona_spot).visibility = View.VISIBLE
                    }
                }
            }
            // On a network failure or an error answer only a toast is shown, and the list stays
            // empty.
            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post {
                    if (!isAdded) return@post
                    Toast.makeText(
                        context,
                        context!!.getString(R.string.request_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }

    /**
     * The callback runs before dismiss, while the dialog is still attached.
     */
    internal fun seleziona(spot: Spot){
        callBack.doClick(spot)
        dismiss()
    }

    /**
     * All dialogs of this class use DialogTheme instead of the default dialog style.
     */
    override fun getTheme(): Int = R.style.DialogTheme
}
