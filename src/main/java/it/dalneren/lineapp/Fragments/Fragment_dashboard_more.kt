/*
 * A full-screen list of every dashboard activity, left by popping the fragment back stack.
 * onCreateView sets up the RecyclerView and calls getComunicazioni. That method posts
 * GETDASHBOARDCOMUNICAZIONI with uid, token and the device's UTC offset in whole hours.
 * GetComunicazioniCallback receives both this fragment and the inflated view, because getView is
 * still null while onCreateView runs.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Interfacce.CallBackListenerAttivita
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.util.TimeZone

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every dashboard activity (GETDASHBOARDCOMUNICAZIONI), where the dashboard shows only the latest
 * ones. A tapped row goes to callBack, the dashboard, which opens it as from its own list.
 */
class Fragment_dashboard_more(var callBack: CallBackListenerAttivita) : Fragment() {
    /**
     * Set in onAttach; used for the layout manager, the dividers and the back stack.
     */
    lateinit var context: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dashboard_more, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_dashboard_more)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        view.findViewById<ImageButton>(R.id.image_button_dashboard_more_indietro).setOnClickListener {
            // Back pops the activity's fragment back stack instead of finishing the activity.
            context.supportFragmentManager.popBackStack()
        }
        // The view is passed in because the fragment's own view is not set until onCreateView
        // returns.
        getComunicazioni(view)
        return view
    }

    private fun getComunicazioni(view: View) {
        view.findViewById<ProgressBar>(R.id.progress_bar_dashboard_more).visibility = View.VISIBLE
        // Whole hours, as for the dashboard itself.
        val fuso_orario = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)
        val urlRequest = QueryUrl(TipoUrl.GETDASHBOARDCOMUNICAZIONI)
        urlRequest.addParam("uid", AppPreferences.uid)
        urlRequest.addParam("token", AppPreferences.token)
        urlRequest.addParam("fuso_orario", fuso_orario.toString())
        // toRequestBody(null) sends the encoded parameters with no content type.
        val request = Request.Builder()
            .method("POST", urlRequest.body.toRequestBody(null))
            .url(urlRequest.urlCompleto)
            .build()
        OkHttpClient().newCall(request).enqueue(GetComunicazioniCallback(this, view))
    }
}
