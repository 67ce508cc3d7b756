/*
 * Shows the detail screen for one school: the constructor id is sent with the stored uid and token
 * in a POST, and the parsed DettaglioScuola decides which edit and add buttons appear and which
 * child fragment fills the container. The reply arrives on an OkHttp worker thread, so the view
 * work in that callback and in the dialog callbacks is posted to the main looper. Each tab change
 * builds a new child fragment and hands it to commitFragment, and the tab name is kept in
 * MainActivity.presetScuola so the same tab is selected on the next load. The dialogs opened from
 * the "+" sheet get this fragment as their listener and call back into onDataReceived or addOK,
 * which switch tabs.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import org.json.JSONObject
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.DettaglioScuola
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.IOException

/**
 * The constructor id is the value sent as id_scuola. The class implements the three callback
 * interfaces because it is the listener passed to the add dialogs.
 */
class fragment_dettaglio_scuola(var id: String):Fragment(),CallBackListenerAddSegnalazione,
    CallBackListenerAddPost,CallBackListenerAdd {
    /**
     * Host activity, set in onAttach. The cast there throws ClassCastException if the host is not
     * an AppCompatActivity. Its supportFragmentManager is used for every transaction and dialog
     * here.
     */
    lateinit var context:AppCompatActivity
    /**
     * Child fragment to show next in the container. It is set in setView before any tab is
     * selected, because the tab listeners read it first and an unset lateinit throws.
     */
    lateinit var fragment: Fragment
    /**
     * Child that was current before the last tab change, compared with fragment in commitFragment.
     */
    lateinit var fragmentCorrente: Fragment
    /**
     * Whole parsed reply, assigned on the OkHttp thread only once dati is known to be non-null.
     * showDialog reads scuola.dati from it.
     */
    lateinit var scuola:DettaglioScuola
    /**
     * Passed to the bacheca child only when its tab is reselected; a fresh selection of that tab
     * passes false.
     */
    var soloChiudi =false
    /**
     * Last choice made in the "+" sheet. It starts as ANNULLA, which opens no dialog.
     */
    var tipoAdd: TipoAdd = TipoAdd.ANNULLA
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context=context as AppCompatActivity
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view: View =inflater.inflate(R.layout.fragment_dettaglio_scuola, container, false)
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect. Both
        // calls change the host activity's window, not just this fragment.
        val window: Window =context.getWindow()
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
       window.setStatusBarColor(ContextCompat.getColor(context,R.color.colorPrimaryLight))
        view.findViewById<ImageButton>(R.id.button_indietro_dettaglio_scuola).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                val manager:FragmentManager =context.supportFragmentManager
                // Pops the activity's back stack, returning to the screen that was there before
                // this one.
                manager.popBackStack()
            }
        })
        // The request only starts here and is answered later; the progress bar stays on screen
        // until the reply fills the view.
        getScuola(view)
        return view
    }
    private fun getScuola(view: View){
        // The parameters are collected in the QueryUrl, whose body and urlCompleto are then used
        // for a POST.
        val url = QueryUrl(TipoUrl.GETQUERYSCUOLE)
        url.addParam("uid",AppPreferences.uid)
        url.addParam("token",AppPreferences.token)
        url.addParam("id_scuola",id,false,true)
        // A new OkHttpClient is built for every call.
        val client: OkHttpClient = OkHttpClient()


val body = url.body.toRequestBody()
val request: Request =Request.Builder().method("POST",body).url(url.urlCompleto).build()
       // enqueue runs the request off the main thread and calls back on an OkHttp worker thread,
       // so Toasts and view changes are posted to the main looper.
       client.newCall(request).enqueue(object :Callback{
           override fun onFailure(call: Call, e: IOException) {
               Handler(Looper.getMainLooper()).post(object :Runnable{
                   override fun run() {
                       Toast.makeText(context,context.getString(R.string.request_error),Toast.LENGTH_SHORT).show()

                   }

               })

           }

           override fun onResponse(call: Call, response: Response) {
               val body=response.body?.string()
               val gson = GsonBuilder().create()
               // The JSON is parsed on the background thread, and the screen is only filled once
               // the result is posted to the main thread. An answer without the school (an error,
               // an empty body or an error page) goes the way of a failed request.
               val risposta = try {
                   gson.fromJson(body,DettaglioScuola::class.java)
               } catch (e: Exception) {
                   null
               }
               if (risposta?.dati == null) {
                   // Calling onFailure directly reuses its Toast path when the reply has no dati.
                   onFailure(call, IOException("risposta non valida"))
                   return
               }
               scuola=risposta
               Handler(Looper.getMainLooper()).post(object :Runnable{
                   override fun run() {
                       // the user may have left the screen before the reply arrived
                       if (!isAdded) return
                       // view is the layout inflated in onCreateView, captured by getScuola.
                       // setView shows the buttons and selects the starting tab.
                       setView(view,scuola.dati)
                       // findViewById returns null when the layout has no such id, hence the check
                       // before hiding the bar.
                       if(requireView().findViewById<ProgressBar>(R.id.progress_bar_dettaglio_scuola)!=null){
                           val bar: ProgressBar =requireView().findViewById(R.id.progress_bar_dettaglio_scuola)
                           bar.visibility=View.GONE
                       }
                   }

               })

           }
       })
    }
    /**
     * Applies the school flags to the buttons, wires their clicks, attaches the tab listener and
     * finally selects the tab named in MainActivity.presetScuola. Here scuola is the dati part,
     * not the field of the same name.
     */
    internal fun setView(view:View,scuola:Scuola){
       // Owners get the edit button, and the school logo is stored in AppPreferences.
       if(scuola.flag_owner_scuola){
           val button:ImageButton=view.findViewById(R.id.button_modifica_scuola)
           button.visibility=View.VISIBLE
           AppPreferences.logo_scuola=scuola.logo
       }
        // The "+" button is shown when flag_bacheca_aperta is 1 or the user owns the school.
        // Otherwise it is left as the layout declares it.
        if(scuola.flag_bacheca_aperta==1||scuola.flag_owner_scuola){
            val button:ImageButton=view.findViewById(R.id.button_aggiungi_post_scuola)
            button.visibility=View.VISIBLE

        }
        view.findViewById<ImageButton>(R.id.button_modifica_scuola).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                val fragment = Fragment_aggiungi_scuola(scuola)
                val fragmentManager: FragmentManager = context.supportFragmentManager;
                fragment.show(fragmentManager, "signature");
            }
        })
        view.findViewById<ImageButton>(R.id.button_aggiungi_post_scuola).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // A new bottom sheet is built on every tap. The inner view shadows the clicked
                // one.
                val dialog:BottomSheetDialog =BottomSheetDialog(context,R.style.CustomBottomSheetDialogTheme)
                val view=layoutInflater.inflate(R.layout.fragment_popup_dettaglio_spot,null)
                val addSegnalazione :TextView=view.findViewById(R.id.text_view_add_segnalazione)
                val addPrevisione  :TextView=view.findViewById(R.id.text_view_add_previsione)
                val addPost     :TextView =view.findViewById(R.id.text_view_add_post)
                val annulla :TextView=view.findViewById(R.id.text_view_annulla_popup_dettaglio_spot)
                // Segnalazione and previsione stay only when the owner, admin and post flags are
                // all true. For example, owner true, admin false and post true make this test
                // true, so both are hidden.
                if(!scuola.flag_owner_scuola||!scuola.flag_admin_scuola||!scuola.flag_post_scuola){
                    addSegnalazione.visibility=View.GONE
                    addPrevisione.visibility=View.GONE
                }
                // Post is hidden while flag_bacheca_aperta is not 1, then shown again for owners.
                // With flag_bacheca_aperta 0 and owner true, the option ends up visible.
                if(scuola.flag_bacheca_aperta!=1)
                    addPost.visibility=View.GONE
                if(scuola.flag_owner_scuola)
                    addPost.visibility=View.VISIBLE
                // Each option records tipoAdd, opens the matching dialog through showDialog and
                // closes the sheet.
                addSegnalazione.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                        tipoAdd= TipoAdd.SEGNALAZIONE
                        showDialog(tipoAdd)
                        dialog.dismiss()
                    }
                })
                addPost.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                       tipoAdd=TipoAdd.POST
                        showDialog(tipoAdd)
                        dialog.dismiss()
                    }
                })
                addPrevisione.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                      tipoAdd= TipoAdd.PREVISIONE

                        showDialog(tipoAdd)
                        dialog.dismiss()
                    }
                })
                // Annulla only resets tipoAdd and closes the sheet; no dialog is opened.
                annulla.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                        tipoAdd=TipoAdd.ANNULLA

                        dialog.dismiss()
                    }
                })
                dialog.setContentView(view)
                dialog.show()
            }
        })
        // On each selection the listener stores the tab name in MainActivity.presetScuola, moves
        // the current child to fragmentCorrente, builds a new child and commits it. Position 0
        // maps to "scuola", 1 to "meteo" and 2 to "bacheca". A null tab or any other position
        // leaves fragment unchanged but still commits.
        view.findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
when(tab?.position){
0 ->{
    MainActivity.presetScuola="scuola"
    fragmentCorrente=fragment
    fragment=Fragment_dettaglio_scuola_scuola(scuola)
}
    1->{
        MainActivity.presetScuola="meteo"
        fragmentCorrente=fragment
        fragment=  Fragment_dettaglio_scuola_meteo(scuola)
    }
    2->{
        MainActivity.presetScuola="bacheca"
        fragmentCorrente=fragment
        fragment= Fragment_dettaglio_scuola_bacheca(false,scuola)
    }
}
                commitFragment()

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
            // TabLayout reports a tap or a selectTab call on the tab that is already selected here
            // instead of in onTabSelected, so the same switch is repeated. Only the bacheca case
            // differs: it passes soloChiudi.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                when(tab?.position){
                    0 ->{
                        MainActivity.presetScuola="scuola"
                        fragmentCorrente=fragment
                        fragment=Fragment_dettaglio_scuola_scuola(scuola)
                    }
                    1->{
                        MainActivity.presetScuola="meteo"
                        fragmentCorrente=fragment
                        fragment=  Fragment_dettaglio_scuola_meteo(scuola)
                    }
                    2->{
                        MainActivity.presetScuola="bacheca"
                        fragmentCorrente=fragment
                        fragment= Fragment_dettaglio_scuola_bacheca(soloChiudi,scuola)
                    }
                }
                commitFragment()

            }
        })
       // Set before any tab is selected, because the listeners first copy fragment into
       // fragmentCorrente.
       fragment=Fragment_dettaglio_scuola_scuola(scuola)
        // Restores the last tab used. If presetScuola holds none of the three names, no tab is
        // selected here and no child fragment is committed.
        when(MainActivity.presetScuola){
          "scuola" -> {
              val tab = view.findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).getTabAt(0)
              view.findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).selectTab(tab)
          }
            "bacheca"->{
                val tab = view.findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).getTabAt(2)
                view.findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).selectTab(tab)
            }
            "meteo" ->{
                val tab = view.findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).getTabAt(1)
                view.findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).selectTab(tab)
            }
        }

    }

    private fun commitFragment(){
        val manager :FragmentManager=context.supportFragmentManager
        val transaction :FragmentTransaction= manager.beginTransaction()
        // When the same instance is asked for again, detaching and reattaching it rebuilds its
        // view in place. Any other fragment replaces whatever the container holds.
        if(fragmentCorrente==fragment)
            transaction.detach(fragment).attach(fragment).commit()
        else
            transaction.replace(R.id.fragment_container_dettaglio_scuola,fragment).commit()
    }
    /**
     * Maps the sheet choice to its dialog, passing this fragment as listener where the dialog
     * takes one. Here scuola is the DettaglioScuola field, whose dati supply the id and nome.
     */
    internal fun showDialog(tipo: TipoAdd){

        var fragment: DialogFragment?
        when(tipo){
            TipoAdd.SEGNALAZIONE -> {
                fragment=Fragment_aggiungi_segnalazione(null,scuola.dati.id,null,this)
            }
            TipoAdd.POST ->{
                fragment = Fragment_aggiungi_post(null,scuola.dati.id,null, this,null,scuola.dati.nome)
            }
            TipoAdd.PREVISIONE -> {
                fragment = Fragment_aggiungi_previsione(scuola.dati,this)
            }
            TipoAdd.ANNULLA -> fragment=null
        }


        // ANNULLA leaves fragment null, so nothing is shown.
        if(fragment!=null)
            fragment?.show(context.supportFragmentManager, "signature")
        }

    /**
     * Posts to the main looper and selects tab 2, so the tab listener builds a fresh bacheca
     * child.
     */
    override fun onDataReceived(bacheca: Bacheca?) {
        Handler(Looper.getMainLooper()).post(object :Runnable{
            override fun run() {
                val tab = requireView().findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).getTabAt(2)
                requireView().findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).selectTab(tab)
            }
        })
    }

    /**
     * A post was added from the "+": the board tab shows it.
     */
    override fun addOK(e: JSONObject) {
        // The cast picks the Bacheca? overload; a bare null would be ambiguous between it and the
        // Segnalazione? one.
        onDataReceived(null as Bacheca?)
    }

    /**
     * After a segnalazione is added, tab 1 is selected, which builds a new meteo child.
     */
    override fun onDataReceived(segnalazione: Segnalazione?) {
        Handler(Looper.getMainLooper()).post(object :Runnable{
            override fun run() {
                val tab = requireView().findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).getTabAt(1)
                requireView().findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).selectTab(tab)
            }
        })
    }

    /**
     * Selects tab 1 on the main looper, the same as the segnalazione callback.
     */
    override fun onDataReceived(chiudi: Boolean) {
        Handler(Looper.getMainLooper()).post(object :Runnable{
            override fun run() {
                val tab = requireView().findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).getTabAt(1)
                requireView().findViewById<TabLayout>(R.id.tab_dettgalio_scuola_fragment).selectTab(tab)
            }
        })

    }

}
