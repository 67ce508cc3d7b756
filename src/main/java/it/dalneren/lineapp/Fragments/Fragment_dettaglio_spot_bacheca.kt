/*
 * Lists the posts of one spot and handles every action a row offers. getBacheca posts
 * GETBACHECASPOT, and BachecaSpotCallback passes the result to mostraBacheca or erroreRichiesta.
 * The BachecaClickListener methods open the media viewer, comments, likes, links, authors or the
 * edit/delete popup. indice records which row an action started from, so onDataReceived can put
 * the returned post back into that same row. elencoPost is the list the adapter draws, so
 * deletions and replacements change it and then notify the adapter.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog

import it.dalneren.lineapp.Adapter.BachecaAdapter
import it.dalneren.lineapp.Interfacce.BachecaClickListener
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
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
 * The spot's board tab: the posts written on the spot (GETBACHECASPOT), with their media,
 * comments, likes, authors and links, and edit or delete for one's own.
 */
class Fragment_dettaglio_spot_bacheca(var spot: Spot) : Fragment(), BachecaClickListener, CallBackListenerAddPost {

    /**
     * Set in onAttach; the cast throws if the host is not an AppCompatActivity.
     */
    lateinit var context: AppCompatActivity
    /**
     * The list the adapter draws. mostraBacheca replaces it; delete and onDataReceived change it
     * in place.
     */
    var elencoPost: ArrayList<Bacheca> = ArrayList()
    /**
     * Null until the first reply arrives; the ?. calls below tolerate that.
     */
    var adapter: BachecaAdapter? = null
    /**
     * Position of the post the last action started from. It is -1 when that post is no longer
     * listed, and onDataReceived then ignores it.
     */
    var indice = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dettaglio_spot_bacheca, container, false)
        view.findViewById<RecyclerView>(R.id.recycler_view_bacheca_spot).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The inflated view is passed along because getView is still null inside onCreateView.
        getBacheca(view)
        return view
    }

    private fun getBacheca(view: View) {
        // Starts from a loading state: no-results text hidden, progress bar shown.
        view.findViewById<TextView>(R.id.textview_noresults_bacheca_spot).visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.progress_bar_bacheca_spot).visibility = View.VISIBLE
        // Whole hours of the standard offset, as every other request of the app sends them.
        val fusoOrario = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)

        val url = QueryUrl(TipoUrl.GETBACHECASPOT)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        // id_spot selects the spot; uid and token belong to the signed-in user.
        url.addParam("id_spot", spot.id)
        url.addParam("fuso_orario", fusoOrario.toString())
        val client = OkHttpClient()
        val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
        client.newCall(request).enqueue(BachecaSpotCallback(this, view))
    }

    /**
     * Called on the main looper by BachecaSpotCallback with the posts of the spot.
     */
    fun mostraBacheca(view: View, post: List<Bacheca>?) {
        view.findViewById<ProgressBar>(R.id.progress_bar_bacheca_spot).visibility = View.GONE
        // A null list is shown as empty. The copy means later removals here do not touch the
        // caller's list.
        elencoPost = if (post == null) ArrayList() else ArrayList(post)
        // A new adapter is built on each load with this fragment as its click listener, so every
        // row action lands in the overrides below.
        adapter = BachecaAdapter(elencoPost, this)
        view.findViewById<RecyclerView>(R.id.recycler_view_bacheca_spot).adapter = adapter
        // The no-results text was hidden in getBacheca, so it only needs showing here.
        if (elencoPost.isEmpty())
            view.findViewById<TextView>(R.id.textview_noresults_bacheca_spot).visibility = View.VISIBLE
    }

    fun erroreRichiesta(view: View) {
        view.findViewById<ProgressBar>(R.id.progress_bar_bacheca_spot).visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }

    override fun apriImmagine(bacheca: Bacheca) {
        // Remembered so onDataReceived can replace this row when the viewer returns a changed
        // post.
        indice = elencoPost.indexOf(bacheca)
        // The viewer takes either a post or a report. Here the post and this fragment fill its
        // post slots, and the report slots are null.
        val dialog = Fragment_dettaglio_spot_mostra_immagine_gallery(bacheca, null, this, null, bacheca.video)
        dialog.show(context.supportFragmentManager, "signature")
    }

    override fun apriCommenti(bacheca: Bacheca) {
        indice = elencoPost.indexOf(bacheca)
        // Same whole-hour offset as the list request; for example, UTC+2 is sent as 2.
        val fusoOrario = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)
        val url = QueryUrl(TipoUrl.GETCOMMENTIPOSTBACHECASPOT)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_post", bacheca.id)
        url.addParam("fuso_orario", fusoOrario.toString())
        val client = OkHttpClient()
        val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
        // The lambda handed to CommentiSpotCallback opens Fragment_commento_generico in
        // frame_layout_main. It passes the comments, the post and this fragment as listener.
        client.newCall(request).enqueue(CommentiSpotCallback(this) { commenti ->
            Apri(context).commit(Fragment_commento_generico(commenti, bacheca, this), R.id.frame_layout_main)
        })
    }

    /**
     * An idScuola of "0" or the text "null" counts as no school, so such a post opens its author;
     * with neither id set, nothing opens.
     */
    override fun apriProfilo(idUtente: String?, idScuola: String?) {
        // A post published as a school opens the school, any other its author.
        if (!idScuola.isNullOrBlank() && idScuola != "0" && idScuola != "null") Apri(context).scuola(idScuola)
        else if (!idUtente.isNullOrBlank()) Apri(context).utente(idUtente)
    }

    override fun apriPopup(bacheca: Bacheca) {
        // Edit and delete in the popup both act on this post; indice lets an edited post come back
        // into the same row.
        indice = elencoPost.indexOf(bacheca)
        val dialog = BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme)
        val view = layoutInflater.inflate(R.layout.fragment_popup_azioni_post, null)
        view.findViewById<TextView>(R.id.text_view_modifica_post).setOnClickListener {
            dialog.dismiss()
            // The editor gets the spot id and name, the post to change and this fragment, which
            // receives the edited post in onDataReceived.
            Fragment_aggiungi_post(spot.id, null, bacheca, this, spot.nome, null)
                .show(context.supportFragmentManager, "signature")
        }
        view.findViewById<TextView>(R.id.text_view_cancella_post).setOnClickListener {
            dialog.dismiss()
            confermaCancellaPost(bacheca)
        }
        view.findViewById<TextView>(R.id.text_view_annulla_azioni_post).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(view)
        dialog.show()
    }

    private fun confermaCancellaPost(bacheca: Bacheca) {
        val builder = AlertDialog.Builder(context)
        val viewDialog = layoutInflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(viewDialog)
        val dialog = builder.create()
        dialog.show()
        // The window background is made transparent so only the custom layout is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        viewDialog.findViewById<TextView>(R.id.textView_titolo_dialog).text = context.getString(R.string.delete_post)
        viewDialog.findViewById<TextView>(R.id.text_view_msg_dialog).text = context.getString(R.string.delete_post_confirm)
        viewDialog.findViewById<Button>(R.id.button_cancel_dialog).setOnClickListener { dialog.dismiss() }
        viewDialog.findViewById<Button>(R.id.button_confirm_dialog).setOnClickListener {
            // Runs only on confirm; the dialog stays open until the reply arrives.
            val url = QueryUrl(TipoUrl.DELPOSTBACHECA)
            url.addParam("uid", AppPreferences.uid)
            url.addParam("token", AppPreferences.token)
            url.addParam("id_post", bacheca.id)
            val client = OkHttpClient()
            val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // OkHttp calls back on its own thread, so the Toast is posted to the main
                    // looper.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Success is judged by the HTTP status alone. The body is closed unread to
                    // release the connection.
                    val riuscita = response.isSuccessful
                    response.close()
                    Handler(Looper.getMainLooper()).post {
                        dialog.dismiss()
                        if (!riuscita) {
                            Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                        } else {
                            // The position is looked up again instead of using indice, which other
                            // actions may have moved. A post already gone gives -1, and nothing is
                            // removed.
                            val posizione = elencoPost.indexOf(bacheca)
                            if (posizione >= 0) {
                                elencoPost.removeAt(posizione)
                                adapter?.notifyItemRemoved(posizione)
                            }
                            // Deleting the last post shows the no-results text; view is null if
                            // the screen was left in the meantime.
                            if (elencoPost.isEmpty())
                                view?.findViewById<TextView>(R.id.textview_noresults_bacheca_spot)?.visibility = View.VISIBLE
                        }
                    }
                }
            })
        }
    }

    override fun apriLike(bacheca: Bacheca) {
        Apri(context).like(4, bacheca.id)
    }

    override fun apriLink(link: String) {
        Apri(context).web("ADS", link)
    }

    /**
     * Back from the media viewer, the comment screen or the post editor: the post is redrawn in
     * its row.
     */
    override fun onDataReceived(bacheca: Bacheca?) {
        // Posted to the main looper so the list and the adapter change on the UI thread, whatever
        // thread calls this.
        Handler(Looper.getMainLooper()).post {
            // A null post, or an indice of -1, leaves the list unchanged; with 3 posts, only
            // indice 0, 1 or 2 is replaced.
            if (bacheca != null && indice in elencoPost.indices) {
                elencoPost[indice] = bacheca
                adapter?.notifyItemChanged(indice)
            }
        }
    }
}
