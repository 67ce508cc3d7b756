/*
 * Shows one coach's certificates in a dialog list. When edit is set, it also lets the user add one
 * or open one to change it. onCreateView sets up the list and the add button, then getBrevetti
 * posts GETBREVETTI with the signed-in user's uid and token plus the coach's uid as id_utente.
 * GetBrevettiCallback hands the reply to setView, which fills a BrevettiAdapter. A row or the add
 * button opens Fragment_brevetti_dettaglio with this fragment, so the detail screen can call
 * getBrevetti after a change and the list is rebuilt.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.BrevettiAdapter
import it.dalneren.lineapp.Model.Brevetto
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The certificates of coach uid. A row opens the certificate; with edit (own profile) a
 * certificate can also be added, changed or deleted.
 */
class Fragment_brevetti(var uid: String, var edit: Boolean) : DialogFragment() {

    /**
     * Set in onAttach before onCreateView uses it; the cast throws ClassCastException if the host
     * activity is not an AppCompatActivity.
     */
    lateinit var context: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_brevetti, container, false)
        rootView.findViewById<ImageButton>(R.id.image_button_chiudi_brevetti).setOnClickListener {
            dismiss()
        }
        val aggiungi = rootView.findViewById<Button>(R.id.button_aggiungi_brevetto)
        // The add button is hidden when edit is false, so a new certificate can be started only on
        // the coach's own profile.
        aggiungi.visibility = if (edit) View.VISIBLE else View.GONE
        aggiungi.setOnClickListener { apriBrevetto(null) }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view_brevetti)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // getView is still null while onCreateView runs, so the progress bar step in getBrevetti
        // does nothing on this first load; later calls from the detail screen do show it.
        getBrevetti()
        return rootView
    }

    /**
     * Asks the server for the certificates; also called by Fragment_brevetti_dettaglio after a
     * change.
     */
    fun getBrevetti() {
        // The safe call turns this into a no-op whenever the fragment has no view, such as during
        // onCreateView or after the dialog closed.
        view?.findViewById<ProgressBar>(R.id.progress_bar_brevetti)?.visibility = View.VISIBLE
        val url = QueryUrl(TipoUrl.GETBREVETTI)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        // uid and token identify the signed-in user, while id_utente is the coach whose
        // certificates are listed, who may be someone else.
        url.addParam("id_utente", uid)
        val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
        // enqueue runs the request off the main thread; the callback gets this fragment so it can
        // report back through setView.
        OkHttpClient().newCall(request).enqueue(GetBrevettiCallback(this))
    }

    /**
     * Runs on the main thread with the certificates read, or null after an error.
     */
    fun setView(brevetti: List<Brevetto>?) {
        // The reply can arrive after the dialog was closed, and with no view there is nothing to
        // update.
        val rootView = view ?: return
        rootView.findViewById<ProgressBar>(R.id.progress_bar_brevetti).visibility = View.GONE
        // A failed request (null) is shown like an empty list, so the no-results text appears.
        val lista = brevetti ?: listOf()
        rootView.findViewById<TextView>(R.id.textview_noresults_brevetti).visibility =
            if (lista.isEmpty()) View.VISIBLE else View.GONE
        // Each reload sets a new adapter over a mutable copy, replacing the old rows; edit is
        // passed on to the adapter as well.
        rootView.findViewById<RecyclerView>(R.id.recycler_view_brevetti).adapter =
            BrevettiAdapter(lista.toMutableList(), edit) { brevetto -> apriBrevetto(brevetto) }
    }

    /**
     * A null brevetto opens the form for a new one.
     */
    private fun apriBrevetto(brevetto: Brevetto?) {
        // Passes this fragment so the detail screen can refresh the list; edit decides whether the
        // detail opens read-only.
        Fragment_brevetti_dettaglio(brevetto, edit, this).show(context.supportFragmentManager, "signature")
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
}
