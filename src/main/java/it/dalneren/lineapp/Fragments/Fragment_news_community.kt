/*
 * Shows a paged community feed and lets the user act on its rows. getCommunity POSTs a start/end
 * window, the filter, the location and the hour offset, and parses the answer as Community. On the
 * main looper it appends the bacheca rows to elencoNews, the list held in Fragment_news's
 * companion, and either builds a CommunityAdapter (first page) or notifies the existing one.
 * Scrolling to the last row, pull-to-refresh and the filter sheet all drive the same call through
 * the shared start, end and isLoading fields. Opening comments or images records the row in
 * newsCorrente and indice, and the onDataReceived callbacks later write like and comment counts
 * back into that row.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Adapter.CommunityAdapter
import it.dalneren.lineapp.Fragments.Fragment_news.Companion.elencoNews
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Interfacce.CommunityClickListener
import it.dalneren.lineapp.MainActivity.Companion.filtroRicercaCommunity
import it.dalneren.lineapp.MainActivity.Companion.location
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.Model.Community
import it.dalneren.lineapp.Model.News
import it.dalneren.lineapp.Model.Segnalazione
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
 * Acts as the row listener for CommunityAdapter and is passed as `this` to the comment and gallery
 * screens, which reach it again through the two onDataReceived overloads.
 */
class Fragment_news_community : Fragment(), CommunityClickListener, CallBackListenerAddSegnalazione,
    CallBackListenerAddPost {

    lateinit var adapter: CommunityAdapter
    /**
     * Replaces Fragment's own context with the host activity, set in onAttach. Any use before
     * attachment throws UninitializedPropertyAccessException.
     */
    lateinit var context: AppCompatActivity
    /**
     * The row that was last opened, converted to the type the comment or gallery screen expects.
     * Only the matching one of bachecaCorrente and segnalazioneCorrente is kept non-null.
     */
    var bachecaCorrente: Bacheca? = null
    var segnalazioneCorrente: Segnalazione? = null
    var previsioneCorrente: Segnalazione? = null
    /**
     * The feed row last opened for comments or images. onDataReceived(Segnalazione) writes into
     * it, so that callback must come after apriCommenti or apriImmagine has set it.
     */
    lateinit var newsCorrente: News
    /**
     * Position of newsCorrente in elencoNews, taken with indexOf. It is -1 when the row is no
     * longer in the list.
     */
    var indice: Int = 0
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Last visible adapter position, refreshed on every scroll while no load is running.
     */
    var posizione = 0
    /**
     * Blocks further load-more requests from the scroll listener. It is set when a page is
     * requested and cleared by both the success and failure paths.
     */
    var isLoading = false
    /**
     * Request window sent as start and end. The first page asks for 0 and 5. After a non-empty
     * answer start becomes end + 1 and end becomes start + 5, so the next pages ask for 6–11 and
     * then 12–17.
     */
    var start = 0
    var end = 5

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException unless the host is an AppCompatActivity. That type is
        // needed for supportFragmentManager in the navigation methods.
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_news_community, container, false)
        // The raw filter value is shown first. The three known values are then replaced by
        // localized labels, and any other value stays as written.
        v.findViewById<TextView>(R.id.text_view_testo_filtro_community).text = filtroRicercaCommunity
        if (filtroRicercaCommunity == "seguiti")
            v.findViewById<TextView>(R.id.text_view_testo_filtro_community).text = context.getString(R.string.followed)
        if (filtroRicercaCommunity == "mondo")
            v.findViewById<TextView>(R.id.text_view_testo_filtro_community).text = context.getString(R.string.world)
        if (filtroRicercaCommunity == "around")
            v.findViewById<TextView>(R.id.text_view_testo_filtro_community).text = context.getString(R.string.around_you)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The full-screen spinner stays up until the first answer arrives or until the cached list
        // is shown below.
        requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community).visibility = View.VISIBLE
        setFiltro()
        setLoadMore()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_new_community).setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(context, R.color.colorPrimary)
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_new_community).setColorSchemeColors(Color.WHITE)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_new_community)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                // Pull-to-refresh resets the window to 0–5, empties the shared list and detaches
                // the adapter. The answer then arrives with start == 0 and builds a fresh adapter.
                // The swipe indicator is the only progress shown here.
                override fun onRefresh() {
                    start = 0
                    end = 5
                    elencoNews.clear()
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = null
                    getCommunity(filtroRicercaCommunity)
                }
            })
        // elencoNews lives in Fragment_news's companion, so it outlives this view; when it still
        // holds rows they are shown again without a request, and paging continues after them.
        if (elencoNews.isEmpty()) {
            getCommunity(filtroRicercaCommunity)
        } else {
            // Reusing cached rows moves the window past them. With 12 cached rows the next request
            // asks for 12 and 17.
            start = elencoNews.size
            end = start + 5
            // The adapter wraps the shared list itself, so later additions and removals through
            // elencoNews show up after a notify.
            adapter = CommunityAdapter(elencoNews, this)
            requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = adapter
            layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).layoutManager = layoutManager
            requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community).visibility = View.GONE
        }
    }

    /**
     * Loads the next page when the last visible position equals the last index of elencoNews. With
     * 6 rows, position 5 triggers a request.
     */
    private fun setLoadMore() {
        requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (!isLoading) {
                        val manager = recyclerView.layoutManager as LinearLayoutManager
                        posizione = manager.findLastVisibleItemPosition()
                        if (posizione == elencoNews.size - 1) {
                            requireView().findViewById<ProgressBar>(R.id.progressBar_load_more).visibility = View.VISIBLE
                            // isLoading is set right after the request is enqueued. The answer is
                            // handled in a later main-looper message, so the flag is in place
                            // before any callback clears it.
                            getCommunity(filtroRicercaCommunity)
                            isLoading = true
                        }
                    }
                }
            })
    }

    /**
     * Each option in the bottom sheet copies its label into the header, stores the filter in
     * MainActivity's companion and resets the window and list. It then detaches the adapter, shows
     * the spinner and reloads. Annulla only closes the sheet.
     */
    private fun setFiltro() {
        requireView().findViewById<ImageButton>(R.id.image_view_filtro_community).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val dialog = BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme)
                val view = layoutInflater.inflate(R.layout.fragment_popup_filtro_newsfeed, null)
                view.findViewById<TextView>(R.id.text_view_seguiti).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        var textView = view.findViewById<TextView>(R.id.text_view_seguiti)
                        requireView().findViewById<TextView>(R.id.text_view_testo_filtro_community).text = textView.text
                        // The filter is kept in MainActivity's companion, so onCreateView and
                        // later refreshes pick it up again.
                        filtroRicercaCommunity = "seguiti"
                        start = 0
                        end = 5
                        elencoNews.clear()
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = null
                        requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community).visibility = View.VISIBLE
                        getCommunity(filtroRicercaCommunity)
                        dialog.dismiss()
                    }
                })
                view.findViewById<TextView>(R.id.text_view_mondo).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        var textView = view.findViewById<TextView>(R.id.text_view_mondo)
                        requireView().findViewById<TextView>(R.id.text_view_testo_filtro_community).text = textView.text
                        filtroRicercaCommunity = "mondo"
                        start = 0
                        end = 5
                        requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community).visibility = View.VISIBLE
                        elencoNews.clear()
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = null
                        getCommunity(filtroRicercaCommunity)
                        dialog.dismiss()
                    }
                })
                view.findViewById<TextView>(R.id.text_view_attorno).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        var textView = view.findViewById<TextView>(R.id.text_view_attorno)
                        requireView().findViewById<TextView>(R.id.text_view_testo_filtro_community).text = textView.text
                        filtroRicercaCommunity = "around"
                        start = 0
                        end = 5
                        requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community).visibility = View.VISIBLE
                        elencoNews.clear()
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = null
                        getCommunity(filtroRicercaCommunity)
                        dialog.dismiss()
                    }
                })
                view.findViewById<TextView>(R.id.text_view_annulla_filtra).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }
                })
                dialog.setContentView(view)
                dialog.show()
            }
        })
    }


    /**
     * The parameter shadows the companion property of the same name. The value sent to the server
     * is the argument.
     */
    fun getCommunity(filtroRicercaCommunity: String) {
        // Hidden at the start of every request and shown again only when the merged list is still
        // empty.
        requireView().findViewById<TextView>(R.id.textview_noresults_community).visibility = View.GONE
        val fusoOrario = TimeZone.getDefault()
        // The offset in force now is in milliseconds and includes daylight saving; integer division truncates
        // toward zero, so +5:30 (19800000 ms) is sent as 5 and -3:30 as -3.
        val offset = fusoOrario.getOffset(System.currentTimeMillis()) / 3600000 // Conversione in ore
        val url = QueryUrl(TipoUrl.GETCOMMUNITY)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("start", start.toString())
        url.addParam("end", end.toString())
        url.addParam("filtro", filtroRicercaCommunity)
        url.addParam("location", location, false)
        url.addParam("fuso_orario", offset.toString())
        // Each request builds its own OkHttpClient.
        val client = OkHttpClient()
        val body = url.body.toRequestBody()
        // The parameters go in the POST body built by QueryUrl, sent to its urlCompleto.
        val request: Request = Request.Builder().method("POST", body).url(url.urlCompleto).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is taken as a string before parsing. Gson
                // returns null for a null string, and any parse exception is turned into null on
                // the next line.
                val json: String? = response.body?.string()
                val gson = GsonBuilder().create()
                val community: Community? = try { gson.fromJson(json, Community::class.java) } catch (e: Exception) { null }
                Log.d("INFINITE", "Coomunity = $json")
                // An error status, an empty body or an answer that is not JSON is a failure; a
                // missing bacheca adds nothing, and the list keeps whatever it already held.
                if (!response.isSuccessful || community == null) return onFailure(call, IOException("HTTP " + response.code))
                // OkHttp delivers this callback on a background thread, so the list and every view
                // change are posted to the main looper.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // Rows are appended before the view check, so the shared list still grows
                        // when the view is gone. A later onViewCreated then shows those rows from
                        // the cache.
                        community.bacheca?.let { elencoNews.addAll(it) }
                        // the checks below meant to skip a view that is gone; requireView() throws then
                        if (view == null) return
                        // A new adapter is built only for the first page. Later pages reuse the
                        // current adapter and rely on notifyDataSetChanged at the end.
                        if (start == 0) adapter = CommunityAdapter(elencoNews, this@Fragment_news_community)
                        // The size is checked after the merge. A later page that adds nothing
                        // still advances the window when earlier rows exist.
                        if (elencoNews.size > 0) {
                            if (start == 0) {
                                if (requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community) != null) {
                                    requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = adapter
                                    layoutManager = LinearLayoutManager(context)
                                    requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).layoutManager =
                                        layoutManager
                                }
                            }
                            // Example: after the page 0–5, start = 6 and end = 11.
                            start = end + 1
                            end = start + 5
                            if (requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community) != null) {
                                requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community).visibility =
                                    View.GONE
                                requireView().findViewById<ProgressBar>(R.id.progressBar_load_more).visibility = View.GONE
                            }
                        } else {
                            // An empty merged list detaches the adapter, shows the no-results text
                            // and hides both spinners.
                            requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = null
                            if (requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community) != null) {
                                requireView().findViewById<TextView>(R.id.textview_noresults_community).visibility = View.VISIBLE
                                requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community).visibility =
                                    View.GONE
                                requireView().findViewById<ProgressBar>(R.id.progressBar_load_more).visibility = View.GONE
                            }
                        }
                        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_new_community) != null) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_new_community).isRefreshing = false
                        }
                        isLoading = false
                        // Runs on both branches. Row content is redrawn from elencoNews by the
                        // adapter that is current.
                        adapter.notifyDataSetChanged()
                    }
                })
            }

            // Reached both from OkHttp on network errors and from onResponse above on an error
            // status or unreadable body.
            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        if (view == null) return
                        if (requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community) != null) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_new_community).isRefreshing = false
                            requireView().findViewById<ProgressBar>(R.id.progress_bar_news_community).visibility = View.GONE
                        }
                        // Failure stops the refresh indicator and the spinners and shows a
                        // toast; elencoNews is left as it was and the next scroll may try again.
                        requireView().findViewById<ProgressBar>(R.id.progressBar_load_more).visibility = View.GONE
                        isLoading = false
                        Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                    }
                })
            }
        })
    }

    // tipo = 1 bacheca, 2 segnalazioni, 3 previsioni
    override fun apriCommenti(news: News, tipo: Int) {
        val fusoOrario = TimeZone.getDefault()
        // Same whole-hour offset as getCommunity.
        val offset = fusoOrario.getOffset(System.currentTimeMillis()) / 3600000 // Conversione in ore
        var url = QueryUrl(TipoUrl.GETCOMMENTIPOSTBACHECASPOT)
        if (tipo == 2) url = QueryUrl(TipoUrl.GETCOMMENTISEGNALAZIONE)
        if (tipo == 3) url = QueryUrl(TipoUrl.GETCOMMENTIPREVISIONE)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("fuso_orario", offset.toString())
        if (tipo == 1) url.addParam("id_post", news.id)
        if (tipo == 2) url.addParam("id_segnalazione", news.id_segnalazione)
        if (tipo == 3) url.addParam("id_previsione", news.id_previsione)
        val client = OkHttpClient()
        val body = url.body.toRequestBody()
        val request: Request = Request.Builder().method("POST", body).url(url.urlCompleto).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val json: String? = response.body?.string()
                val gson = GsonBuilder().create()
                val listaCommenti = try { gson.fromJson(json, Commenti::class.java) } catch (e: Exception) { null }
                // an error status or an answer that is not JSON opens nothing and shows the error
                if (!response.isSuccessful || listaCommenti == null) return onFailure(call, IOException("HTTP " + response.code))
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // Records the row and its position so that the onDataReceived callbacks
                        // from the comment screen can update it. indexOf depends on how News
                        // defines equality.
                        newsCorrente = news
                        indice = elencoNews.indexOf(news)
                        // Apri commits the new fragment into frame_layout_main.
                        val apri = Apri(context)
                        // bacheca
                        if (tipo == 1) {
                            bachecaCorrente = news.toBacheca()
                            segnalazioneCorrente = null
                            apri.commit(
                                Fragment_commento_generico(listaCommenti, bachecaCorrente!!, this@Fragment_news_community),
                                R.id.frame_layout_main
                            )
                        }
                        // segnalazione
                        if (tipo == 2) {
                            segnalazioneCorrente = news.toSegnalazione()
                            bachecaCorrente = null
                            apri.commit(
                                Fragment_commento_segnalazione(listaCommenti, segnalazioneCorrente!!, this@Fragment_news_community),
                                R.id.frame_layout_main
                            )
                        }
                        // previsione
                        if (tipo == 3) {
                            // Forecasts are converted with toSegnalazione and kept in
                            // previsioneCorrente. segnalazioneCorrente keeps its earlier value
                            // here.
                            previsioneCorrente = news.toSegnalazione()
                            bachecaCorrente = null
                            apri.commit(
                                Fragment_commento_previsione(listaCommenti, previsioneCorrente!!, this@Fragment_news_community),
                                R.id.frame_layout_main
                            )
                        }

                    }
                })
            }

            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                    }

                })
            }
        })
    }

    // tipo 1 = bacheca, altrimenti segnalazione
    override fun apriLike(news: News, tipo: Int) {
        var elemento = ""
        var action = 0

        // Action 4 goes with bacheca items and their id; every other tipo uses action 5, with
        // id_previsione for forecasts (tipo 3) and id_segnalazione for reports.
        if (tipo == 1) {
            elemento = news.id
            action = 4
        } else {
            elemento = if (tipo == 3) news.id_previsione else news.id_segnalazione
            action = 5
        }
        // Only the action code and the chosen id are passed on. The row's like fields are not
        // changed in this method.
        Apri(context).like(action, elemento)
    }

    // tipo 1 = bacheca, 2 = segnalazione
    override fun apriImmagine(news: News, tipo: Int) {
        newsCorrente = news
        indice = elencoNews.indexOf(news)
        if (tipo == 1) {
            bachecaCorrente = news.toBacheca()
            segnalazioneCorrente = null
            val dialog = Fragment_dettaglio_spot_mostra_immagine_gallery(bachecaCorrente!!, null, this, null, bachecaCorrente!!.video)
            dialog.show(context.supportFragmentManager, "signature")
        }
        if (tipo == 2) {
            segnalazioneCorrente = news.toSegnalazione()
            bachecaCorrente = null
            val dialog = Fragment_dettaglio_spot_mostra_immagine_gallery(null, segnalazioneCorrente!!, null, this, segnalazioneCorrente!!.video)
            dialog.show(context.supportFragmentManager, "signature")
        }
    }

    /**
     * A school id that is not blank takes precedence. Otherwise the user profile opens, and then
     * idUtente must be non-null because apriProfiloUtente applies `!!` to it.
     */
    override fun apriProfilo(idUtente: String?, idScuola: String?) {
        if (!idScuola.isNullOrBlank()) {
            apriProfiloScuola(idScuola)
            return
        }
        apriProfiloUtente(idUtente)
    }

    private fun apriProfiloScuola(idScuola: String) {
        val fManager = context.supportFragmentManager
        val fragment = fragment_dettaglio_scuola(idScuola)
        // Replaces the main container with slide animations and adds the transaction to the back
        // stack, so Back returns to this feed. apriProfiloUtente, apriSpot and apriScuola use the
        // same transaction.
        fManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit
            )
            .replace(R.id.frame_layout_main, fragment).addToBackStack(null).commit()
    }

    private fun apriProfiloUtente(idUtente: String?) {
        val fragment =
            Fragment_profilo_dettaglio(idUtente!!)
        val fManager = context.supportFragmentManager
        fManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit
            )
            .replace(R.id.frame_layout_main, fragment).addToBackStack(null).commit()
    }

    override fun apriSpot(id: String) {
        val fragment =
            Fragment_dettaglio_spot(id)
        val fManager = context.supportFragmentManager
        fManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit
            )
            .replace(R.id.frame_layout_main, fragment).addToBackStack(null).commit()    }

    /**
     * Asks for confirmation, then deletes a report or forecast on the server. Items marked "prev"
     * use DELPREVISIONE with id_previsione, and all others use DELSEGNALAZIONE with
     * id_segnalazione.
     */
    private fun cancellaSegnalazione(item: News) {

        val builder = AlertDialog.Builder(context)
        val view = layoutInflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(view)
        val dialog = builder.create()
        dialog.show()
        // sfondo trasparente
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<TextView>(R.id.textView_titolo_dialog).text =  context.getString(R.string.delete_surf_report)
        view.findViewById<TextView>(R.id.text_view_msg_dialog).text =
            context.getString(R.string.delete_surf_report_confirm)

        view.findViewById<Button>(R.id.button_cancel_dialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }

        })

        view.findViewById<Button>(R.id.button_confirm_dialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var url = QueryUrl(TipoUrl.DELSEGNALAZIONE)
                // The endpoint is swapped before parameters are added, so the uid and token added
                // below land on whichever QueryUrl was chosen.
                if (item.elemento_community == "prev") {
                    url = QueryUrl(TipoUrl.DELPREVISIONE)
                    url.addParam("id_previsione", item.id_previsione)
                }
                else url.addParam("id_segnalazione", item.id_segnalazione)
                url.addParam("uid", AppPreferences.uid)
                url.addParam("token", AppPreferences.token)
                val client = OkHttpClient()
                val body = url.body.toRequestBody()
                val request: Request = Request.Builder().method("POST", body).url(url.urlCompleto).build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // OkHttp calls onResponse for any HTTP status; an error status is a failure.
                        if (!response.isSuccessful) return onFailure(call, IOException("HTTP " + response.code))
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                // a refresh or a filter may have taken the row out already
                                indice = elencoNews.indexOf(item)
                                if (indice >= 0) elencoNews.removeAt(indice)
                                // A new adapter is built over the same list, which now lacks the
                                // deleted row.
                                adapter = CommunityAdapter(elencoNews, this@Fragment_news_community)
                                if (this@Fragment_news_community.view == null) return
                                // The scroll state is saved before the adapter is swapped and
                                // restored afterwards. Setting a new adapter would otherwise send
                                // the list back to the top.
                                val stateRV = requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).layoutManager?.onSaveInstanceState()
                                adapter.notifyItemRemoved(indice)
                                requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = adapter
                                requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).layoutManager?.onRestoreInstanceState(stateRV)
                                // The confirmation dialog closes only on success. On failure it
                                // stays open and a toast is shown.
                                dialog.dismiss()
                            }
                        })
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                            }

                        })
                    }

                })
            }
        })
    }

    /**
     * Same confirm-then-delete flow as cancellaSegnalazione, for bacheca posts identified by
     * id_post through DELPOSTBACHECA.
     */
    private fun cancellaPost(item: News) {
        val builder = AlertDialog.Builder(context)
        val view = layoutInflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(view)
        val dialog = builder.create()
        dialog.show()
        // sfondo trasparente
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<TextView>(R.id.textView_titolo_dialog).text =  context.getString(R.string.delete_post)
        view.findViewById<TextView>(R.id.text_view_msg_dialog).text =
            context.getString(R.string.delete_post_confirm)

        view.findViewById<Button>(R.id.button_cancel_dialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }

        })

        view.findViewById<Button>(R.id.button_confirm_dialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var url = QueryUrl(TipoUrl.DELPOSTBACHECA)
                url.addParam("uid", AppPreferences.uid)
                url.addParam("token", AppPreferences.token)
                url.addParam("id_post", item.id)
                val client = OkHttpClient()
                val body = url.body.toRequestBody()
                val request: Request = Request.Builder().method("POST", body).url(url.urlCompleto).build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        if (!response.isSuccessful) return onFailure(call, IOException("HTTP " + response.code))
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                // The position is looked up again on the main thread, because the
                                // list may have changed while the request was running.
                                indice = elencoNews.indexOf(item)
                                if (indice >= 0) elencoNews.removeAt(indice)
                                adapter = CommunityAdapter(elencoNews, this@Fragment_news_community)
                                if (this@Fragment_news_community.view == null) return
                                val stateRV = requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).layoutManager?.onSaveInstanceState()
                                adapter.notifyItemRemoved(indice)
                                requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = adapter
                                requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).layoutManager?.onRestoreInstanceState(stateRV)
                                dialog.dismiss()
                            }
                        })
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                            }

                        })
                    }

                })
            }
        })
    }

    /**
     * Routes by elemento_community. "segn" and "prev" go to the report and forecast dialog, and
     * every other value, null included, goes to the post dialog.
     */
    override fun cancella(news: News) {
        if (news.elemento_community == "segn" || news.elemento_community == "prev") cancellaSegnalazione(news)
        else cancellaPost(news) }

    /**
     * Opens the school detail with the same animated, back-stacked replace as apriProfiloScuola.
     */
    override fun apriScuola(idScuola: String) {
        val fragment = fragment_dettaglio_scuola(idScuola)
        val fManager = context.supportFragmentManager
        fManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit
            )
            .replace(R.id.frame_layout_main, fragment).addToBackStack(null).commit()
    }

    override fun apriLink(link: String) {
        // Apri.web receives the "ADS" label and the link unchanged.
        Apri(context).web("ADS", link)
    }

    /**
     * Writes the like flag, like count and comment count returned by the bacheca screen into the
     * row at indice. indice must still point at that row, or the index access throws. A null
     * argument skips the writes but still redraws the row.
     */
    override fun onDataReceived(dati: Bacheca?) {
        if (elencoNews != null) {
            if (dati != null) {
                elencoNews[indice].flag_like_utente = dati.flag_like_utente.toString()
                // The count is converted with toInt(), and the flag and comment count are stored
                // as strings on News.
                elencoNews[indice].count_like = dati.count_like.toInt()
                elencoNews[indice].numero_commenti = dati.numero_commenti.toString()
            }
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    // The row is redrawn while the scroll position is kept across the adapter
                    // reassignment.
                    val stateRV = requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).layoutManager?.onSaveInstanceState()
                    adapter.notifyItemChanged(indice)
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = adapter
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).layoutManager?.onRestoreInstanceState(stateRV)
                }
            })
        }
    }

    /**
     * Copies the returned counts into newsCorrente and then stores newsCorrente at indice,
     * replacing whatever row is in that slot. Both newsCorrente and indice come from the last
     * apriCommenti or apriImmagine.
     */
    override fun onDataReceived(datiSegnalazioni: Segnalazione?) {
        if (elencoNews != null) {
            if (datiSegnalazioni != null) {
                newsCorrente.flag_like_utente = datiSegnalazioni.flag_like_utente.toString()
                newsCorrente.count_like = datiSegnalazioni.count_like
                newsCorrente.numero_commenti = datiSegnalazioni.numero_commenti.toString()
            }
            // Runs even when the argument is null, so the slot is always overwritten with
            // newsCorrente.
            elencoNews[indice] = newsCorrente
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    // Same save, notify, reattach and restore sequence as the bacheca overload, so
                    // the list keeps its scroll position.
                    val stateRV = requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).layoutManager?.onSaveInstanceState()
                    adapter.notifyItemChanged(indice)
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter = adapter
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_news_community).layoutManager?.onRestoreInstanceState(stateRV)

                }
            })
        }
    }

}
