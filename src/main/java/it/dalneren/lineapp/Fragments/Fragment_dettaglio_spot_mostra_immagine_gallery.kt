/*
 * Shows a post or a report as a dialog. The dialog has a header with the author or school, like
 * and comment counts, the post text, a large media view and a strip of three thumbnails that pages
 * through the media list. onCreateView wires the click handlers. onViewCreated fills the header
 * from whichever model object was passed and then fetches the gallery over HTTP; the response
 * fills listaMedia and calls mostraThumb for the strip and the large view. Likes are sent to the
 * server and, on success, written back into the same post or report object, which the comment
 * dialog and the close button later read or hand back. Both response handlers switch to the main
 * thread before touching views or models.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Gallery
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.Model.TipoSegnalazione
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TempoPubblicazione
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException
import java.util.ArrayList
import java.util.TimeZone


import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds a post (post), a report (segnalazione) or both. When both are set, the report's values win
 * in onViewCreated, impostaLike and onDataReceived, while the close button prefers the post.
 * callBackPost or callBackSegnalazione receives the object, with any like changes, when the dialog
 * is closed. As a CallBackListenerAdd it is refreshed by the comment dialog it opens.
 */
class Fragment_dettaglio_spot_mostra_immagine_gallery(var post: Bacheca?, var segnalazione: Segnalazione?, var callBackPost: CallBackListenerAddPost?, var callBackSegnalazione: CallBackListenerAddSegnalazione?, var video: String?) : DialogFragment(), CallBackListenerAdd{
    /**
     * Set in onAttach and used for strings, toasts, the fragment manager and to post work to the
     * main thread, so it must not be read before the fragment is attached.
     */
    lateinit var mainContext: AppCompatActivity
    /**
     * Last gallery parsed from the detail response; its media, sorted, become listaMedia.
     */
    lateinit var gallery: Gallery
    /**
     * Index in listaMedia of the media in the first thumbnail slot; the other two slots show the
     * next two indices. With at least three media the arrows keep it between 0 and listaMedia.size
     * - 3, for example 0, 1 or 2 for five media.
     */
    var indicePrimaThumb = 0
    /**
     * Whether the post text is currently shown; shared by the arrow and the label, so both toggle
     * the same state.
     */
    var mostraTestoPost = false
    /**
     * Media of the gallery ordered by their ordine field; empty until the detail response arrives
     * and replaced as a whole for each parsed gallery.
     */
    var listaMedia = ArrayList<Media>()

    //Indica la modalità non zoom
    val NONE = 0
    //Indica il drag
    val DRAG = 1
    //Indica lo zoom
    val ZOOM = 2
    //Variabile che gestisce lo zoom
    var mode = NONE

    //Variabile che gestisce il drag
    var matrix = Matrix()
    /**
     * Reset together with matrix whenever a thumbnail is chosen for the large view.
     */
    var savedMatrix = Matrix()

    //Variabile che gestisce lo zoom minimo, il centro ed il fattore di scala
    var start = PointF()
    var mid = PointF()
    var oldDist = 1f


    /**
     * Keeps the host activity; the cast throws ClassCastException if the host is not an
     * AppCompatActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        mainContext = context as AppCompatActivity
    }

    /**
     * Copies the display fields from the post, then from the report, into locals, so a report
     * overrides a post when both are present. The fields keep their empty defaults when neither is
     * set. It then fills the header, starts the gallery request and hooks the like button to the
     * same id.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var nome_spot = ""
        var livello_surf = ""
        var nome_utente = ""
        var numero_shaka = 0
        var numero_commenti = 0
        var testo_post = ""
        var flag_shaka = 0
        var created_at = ""
        var id_post_seg = ""

        // For a post, the school name counts only when the post was published as a school, that
        // is, when pubblicacome_id_scuola is set; otherwise nome_spot stays empty.
        if (post != null) {
            nome_spot = if (post!!.pubblicacome_id_scuola != null) post!!.nome_scuola
            else ""
            livello_surf = post!!.livello_surf
            nome_utente = post!!.nome_utente
            numero_shaka = post!!.count_like.toInt()
            numero_commenti = post!!.numero_commenti
            testo_post = post!!.testo
            flag_shaka = post!!.flag_like_utente
            created_at = post!!.datatempo
            id_post_seg = post!!.id
        }

        if (segnalazione != null) {
            // Here the spot name is only assigned when the report was published as a school, so
            // otherwise the value from the post branch or the empty default is kept.
            if (segnalazione!!.pubblicacome_id_scuola != null) nome_spot = segnalazione!!.nome_spot
            livello_surf = segnalazione!!.livello_surf
            nome_utente = segnalazione!!.nome_utente
            numero_shaka = segnalazione!!.count_like
            numero_commenti = segnalazione!!.numero_commenti
            testo_post = segnalazione!!.testo
            flag_shaka = segnalazione!!.flag_like_utente
            created_at = segnalazione!!.datatempo
            // A report is identified by id_segnalazione; this id drives both the gallery request
            // and the like request.
            id_post_seg = segnalazione!!.id_segnalazione
        }

        //Se il nome della scuola è valorizzato significa che è stato condiviso come scuola
        if (nome_spot != "") {
            view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_nome).text = nome_spot
            // A header showing a school name carries no surf level and no medal.
            view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_livello_surf).visibility = View.GONE
            view.findViewById<ImageView>(R.id.image_view_dettaglio_spot_mostra_immagine_medaglia).visibility = View.GONE
        } else {
            //Altrimenti inserisco il nome utente del post e il livello surf
            view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_livello_surf).text = "● Surf Lv " + livello_surf + " ●"
            view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_nome).text = nome_utente
        }

        view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_numero_seguiti).text = numero_shaka.toString()
        view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_numero_commenti).text = numero_commenti.toString()
        view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immmagine_testo).text = testo_post

        // A flag of 1 means the current user has already liked; any other value shows the
        // unselected icon.
        if (flag_shaka == 1) {
            view.findViewById<ImageButton>(R.id.image_view_dettaglio_spotMostra_immagine_shaka_segui).setImageResource(R.drawable.shaka_post_sel)
        } else {
            view.findViewById<ImageButton>(R.id.image_view_dettaglio_spotMostra_immagine_shaka_segui).setImageResource(R.drawable.shaka_post)
        }

        // calcola returns a unit code in tipo and an amount in tempo. The when below turns them
        // into a label, and a code not listed leaves the layout's own text.
        val tempo = TempoPubblicazione.calcola(created_at)

        //imposto il tempo di pubblicazione a seconda che sia in giorni, ore o minuti,,,
        when (tempo.tipo) {
            "a" -> view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_tempo).text = mainContext.getString(R.string.now)
            "m" -> view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_tempo).text = tempo.tempo.toString() + " " + mainContext.getString(R.string._minutes)
            "w" -> view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_tempo).text = tempo.tempo.toString() + " " + mainContext.getString(R.string._w)
            "h" -> view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_tempo).text = tempo.tempo.toString() + " " + mainContext.getString(R.string._hours)
            "d" -> view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_tempo).text = tempo.tempo.toString() + " " + mainContext.getString(R.string._days)
        }

        //Condivide l'immagine o il testo del post
        view.findViewById<ImageButton>(R.id.image_view_share_immagine_gallery).setOnClickListener(SharePopupClickListener(this, testo_post))
        // Runs asynchronously, so the thumbnails and the large view stay empty until the response
        // arrives.
        mostraFoto(id_post_seg, view)

        // The like state is read from the model on each click, and the model only changes after a
        // successful response, so the action sent depends on the last confirmed state.
        view.findViewById<ImageButton>(R.id.image_view_dettaglio_spotMostra_immagine_shaka_segui).setOnClickListener {
            impostaLike(id_post_seg, view)
        }
    }


    /**
     * Inflates the layout and registers every click handler. The thumbnail and arrow handlers read
     * listaMedia and indicePrimaThumb when clicked, and these are filled later by mostraFoto.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_dettaglio_spot_mostra_immagine_gallery, container, false)

        // Each thumbnail click resets both matrices, clears the PhotoView matrix and loads the
        // media of that slot into the large view (piccola = false), so a video starts playing
        // there.
        view.findViewById<ImageView>(R.id.image_view_thumb1_gallery).setOnClickListener {
            matrix = Matrix()
            savedMatrix = Matrix()
            view.findViewById<PhotoView>(R.id.image_view_dettaglio_spot_mostra_immagine_grande).imageMatrix = matrix
            mostraThumb(indicePrimaThumb, view.findViewById(R.id.image_view_dettaglio_spot_mostra_immagine_grande), false)
        }

        // The second slot maps to indicePrimaThumb + 1, the third to + 2.
        view.findViewById<ImageView>(R.id.image_view_thumb2_gallery).setOnClickListener {
            matrix = Matrix()
            savedMatrix = Matrix()
            view.findViewById<PhotoView>(R.id.image_view_dettaglio_spot_mostra_immagine_grande).imageMatrix = matrix
            mostraThumb(indicePrimaThumb + 1, view.findViewById(R.id.image_view_dettaglio_spot_mostra_immagine_grande), false)
        }

        view.findViewById<ImageView>(R.id.image_view_thumb3_gallery).setOnClickListener {
            matrix = Matrix()
            savedMatrix = Matrix()
            view.findViewById<PhotoView>(R.id.image_view_dettaglio_spot_mostra_immagine_grande).imageMatrix = matrix
            mostraThumb(indicePrimaThumb + 2, view.findViewById(R.id.image_view_dettaglio_spot_mostra_immagine_grande), false)
        }

        // Moves the window one step back and reloads all three slots; at index 0 it does nothing.
        view.findViewById<ImageView>(R.id.image_view_prec_thumb_gallery).setOnClickListener{
            if (indicePrimaThumb > 0) {
                indicePrimaThumb--
                mostraThumb(indicePrimaThumb,view.findViewById(R.id.image_view_thumb1_gallery), true)
                mostraThumb(indicePrimaThumb + 1,view.findViewById(R.id.image_view_thumb2_gallery), true)
                mostraThumb(indicePrimaThumb + 2,view.findViewById(R.id.image_view_thumb3_gallery), true)
            }
        }

        view.findViewById<ImageView>(R.id.image_view_suc_thumb_gallery).setOnClickListener {
            // Moves forward only while an item exists past the window. With 5 media the index goes
            // 0 → 1 → 2 and then stops, since 2 + 3 = 5 is not below 5.
            if (indicePrimaThumb + 3 < listaMedia.size) {
                indicePrimaThumb++
                mostraThumb(indicePrimaThumb,view.findViewById(R.id.image_view_thumb1_gallery), true)
                mostraThumb(indicePrimaThumb + 1,view.findViewById(R.id.image_view_thumb2_gallery), true)
                mostraThumb(indicePrimaThumb + 2,view.findViewById(R.id.image_view_thumb3_gallery), true)
            }
        }

        // The arrow and textView3 share mostraTestoPost: the text becomes VISIBLE when the flag
        // was false and GONE when it was true, then the flag flips.
        view.findViewById<ImageButton>(R.id.arrow_down).setOnClickListener {
            if (!mostraTestoPost) {
                view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immmagine_testo).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immmagine_testo).visibility = View.GONE
            }
            mostraTestoPost = !mostraTestoPost
        }

        view.findViewById<TextView>(R.id.textView3).setOnClickListener {
            if (!mostraTestoPost) {
                view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immmagine_testo).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immmagine_testo).visibility = View.GONE
            }
            mostraTestoPost = !mostraTestoPost
        }

        // Opens the comment dialog with the same model objects and this fragment as listener, so
        // onDataReceived can refresh the counts when the dialog reports back.
        view.findViewById<ImageButton>(R.id.image_view_dettgalio_spot_mostra_immagine_commenti).setOnClickListener {
            val dialog = Fragment_commento_foto_gallery(post, segnalazione, this)
            dialog.show(mainContext.supportFragmentManager, "signature")
        }

        // Hands back the post when there is one, otherwise the report, which must then be
        // non-null; the object may carry like changes made by impostaLike.
        view.findViewById<ImageButton>(R.id.image_view_dettaglio_spot_chiudi_fragment_mostra_immagine).setOnClickListener {
            if (post != null) callBackPost?.onDataReceived(post!!)
            else callBackSegnalazione?.onDataReceived(segnalazione!!)
            dismiss()
        }

        return view
    }

    /**
     * Loads listaMedia[indice] into imageView. For a thumbnail (piccola), an image uses its path
     * and a video its pathThumb, which must then be non-null, and an empty path leaves the slot
     * untouched. For the large view, an image goes into imageView with the video view hidden,
     * while a video hides imageView and plays its path in the VideoView. indice must lie within
     * listaMedia, or the list access throws.
     */
    fun mostraThumb(indice: Int, imageView: ImageView, piccola: Boolean) {
        // The reload button is hidden on every call, whichever slot is being filled.
        requireView().findViewById<ImageButton>(R.id.reload_video_button).visibility = View.GONE

        var path: String
        //Path del media da mostrare: per i video in miniatura si usa la thumbnail
        if (listaMedia[indice].tipo == TipoFile.IMMAGINE) {
            path = listaMedia[indice].path
        } else {
            path = if (piccola) {
                listaMedia[indice].pathThumb!!
            } else {
                listaMedia[indice].path
            }
        }

        if (piccola) {
            if (path != "") {
                imageView.visibility = View.VISIBLE
                // fit() scales the image to the view's measured size, and centerCrop fills that
                // size by cropping the excess.
                Picasso.get().load(path).fit().centerCrop().into(imageView)
            }
        } else {
            if (listaMedia[indice].tipo == TipoFile.IMMAGINE) {
                requireView().findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).visibility = View.GONE

                imageView.visibility = View.VISIBLE
                Picasso.get().load(path).fit().centerCrop().into(imageView)
            } else {
                // The large PhotoView is hidden so the video view takes its place.
                imageView.visibility = View.GONE

                requireView().findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).visibility = View.VISIBLE
                requireView().findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).setVideoPath(path)
                // Calling start() before the video is prepared only marks it to play once it is
                // ready.
                requireView().findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).start()
            }
        }
    }

    /**
     * Requests the detail of the post or report id and builds the gallery from it. The endpoint
     * and the id parameter depend on whether a report is set; uid, token and the current UTC
     * offset in whole hours are always added. The body is sent as a POST and the call is queued,
     * so this method returns at once.
     */
    private fun mostraFoto(id_post: String, view: View) {
        var tipo_segnalazione = TipoSegnalazione.BACHECA
        val defaultTimeZone = TimeZone.getDefault()
        // The offset in force now is in milliseconds and includes daylight saving; integer division truncates,
        // so UTC+1 gives 3600000 / 3600000 = 1 and UTC+5:30 gives 19800000 / 3600000 = 5.
        val timeZoneInHours = defaultTimeZone.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60)

        // A report takes precedence, matching onViewCreated.
        if (segnalazione != null) tipo_segnalazione = TipoSegnalazione.SEGNALAZIONE

        val query: QueryUrl
        when(tipo_segnalazione){
            TipoSegnalazione.BACHECA -> {
                query = QueryUrl(TipoUrl.GETBACHECAPOSTDETTAGLIO)
                query.addParam("id_post", id_post)
            }
            else -> {
                query = QueryUrl(TipoUrl.GETSEGNALAZIONEDETTAGLIO)
                query.addParam("id_segnalazione", id_post)
            }
        }
        query.addParam("uid", AppPreferences.uid)
        query.addParam("token", AppPreferences.token)
        query.addParam("fuso_orario", timeZoneInHours.toString())

        // A new client is built per request, and the call runs on OkHttp's own background thread.
        val client = OkHttpClient()
        val body = query.body.toRequestBody()
        val request = Request.Builder().method("POST", body).url(query.urlCompleto).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                // OkHttp runs callbacks on a background thread, and views may only be touched on
                // the main thread. The dialog may have been closed before the response arrives:
                // then there is nothing to show.
                mainContext.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    try {
                        // Gets the JSON response
                        val json = JSONObject(response.body!!.string())
                        when (json.getString("status")) {
                            "ok" -> {
                                var arrayGallery = JSONArray(json.getString("galleria"))

                                // Each element replaces gallery and listaMedia and redraws the
                                // strip, so after the loop the views show the last gallery in the
                                // array.
                                for (j in 0 until arrayGallery.length()) {
                                    gallery = Gallery.fromJsonGallery(arrayGallery.getJSONObject(j))

                                    // Sorted by ordine ascending; sortedWith returns a new list,
                                    // and wrapping it gives the ArrayList type the field needs.
                                    listaMedia = ArrayList(gallery.listaMedia.sortedWith(compareBy({ it.ordine })))

                                    // The arrows appear from two media on, though the next arrow
                                    // only moves when there are more than three.
                                    if (listaMedia.size >= 2) {
                                        view.findViewById<ImageView>(R.id.image_view_suc_thumb_gallery).visibility = View.VISIBLE
                                        view.findViewById<ImageView>(R.id.image_view_prec_thumb_gallery).visibility = View.VISIBLE
                                    } else {
                                        view.findViewById<ImageView>(R.id.image_view_suc_thumb_gallery).visibility = View.GONE
                                        view.findViewById<ImageView>(R.id.image_view_prec_thumb_gallery).visibility = View.GONE
                                    }

                                    // A single media needs no strip: it is shown only in the large
                                    // view.
                                    if (listaMedia.size == 1) {
                                        view.findViewById<ImageView>(R.id.image_view_thumb1_gallery).visibility = View.GONE
                                        view.findViewById<ImageView>(R.id.image_view_thumb2_gallery).visibility = View.GONE
                                        view.findViewById<ImageView>(R.id.image_view_thumb3_gallery).visibility = View.GONE
                                    } else {
                                        // Fills the slots starting from index 0, which matches
                                        // indicePrimaThumb's starting value.
                                        mostraThumb(0,view.findViewById(R.id.image_view_thumb1_gallery), true)
                                        mostraThumb(1,view.findViewById(R.id.image_view_thumb2_gallery), true)
                                        // with two media the third slot stays empty
                                        if (listaMedia.size > 2) mostraThumb(2,view.findViewById(R.id.image_view_thumb3_gallery), true)
                                    }

                                    // The first media in order opens in the large view, and a
                                    // video starts playing immediately.
                                    mostraThumb(0,view.findViewById(R.id.image_view_dettaglio_spot_mostra_immagine_grande), false)
                                }
                            }
                            "errore" -> {
                                // Each known error code maps to its own toast; an unknown code
                                // shows nothing.
                                when (json.getString("errore")) {
                                    "no_token" -> Toast.makeText(mainContext, "Sembra che il tuo account sia stato utilizzato su altro dispositivo", Toast.LENGTH_LONG).show()
                                    "token_scaduto" -> Toast.makeText(mainContext, "Token scaduto", Toast.LENGTH_LONG).show()
                                    "-1" -> Toast.makeText(mainContext, mainContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
                                }
                            }
                            else -> Toast.makeText(mainContext, "...wrong or missing request", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        // A null body, a missing JSON field, malformed JSON or a failing thumbnail
                        // load ends here and shows the generic message.
                        e.printStackTrace()
                        requireActivity().runOnUiThread {
                            Toast.makeText(mainContext, "...wrong or missing request", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Shows or hides both arrows and all three thumbnails together. The lookup of the previous
     * arrow is checked first, before the other four views are changed.
     */
    fun toggleThumbnail(mostra: Boolean) {
        val visibilita = if (mostra) View.VISIBLE else View.GONE

        if (requireView().findViewById<ImageView>(R.id.image_view_prec_thumb_gallery) != null) {
            requireView().findViewById<ImageView>(R.id.image_view_prec_thumb_gallery).visibility = visibilita
            requireView().findViewById<ImageView>(R.id.image_view_thumb1_gallery).visibility = visibilita
            requireView().findViewById<ImageView>(R.id.image_view_thumb2_gallery).visibility = visibilita
            requireView().findViewById<ImageView>(R.id.image_view_thumb3_gallery).visibility = visibilita
            requireView().findViewById<ImageView>(R.id.image_view_suc_thumb_gallery).visibility = visibilita
        }
    }

    /**
     * Sends the opposite of the model's current like state for id_post: a flag of 1 sends
     * like=false, anything else sends like=true. On success the model's flag and count are updated
     * in place and the icon changes. The count label is only rewritten later, by onDataReceived.
     */
    private fun impostaLike(id_post: String, view : View) {
        var tipo_segnalazione = TipoSegnalazione.BACHECA
        var flag_like = false
        var flag_like_utente = 0

        if (post != null) {
            flag_like_utente = post!!.flag_like_utente
        }
        if (segnalazione != null) {
            tipo_segnalazione = TipoSegnalazione.SEGNALAZIONE
            flag_like_utente = segnalazione!!.flag_like_utente
        }

        // Example: flag_like_utente 0 gives flag_like true and azione "true"; a flag of 1 gives
        // "false".
        if (flag_like_utente == 1) flag_like = false else flag_like = true
        var azione = if (flag_like) "true" else "false"

        val queryUrl: QueryUrl
        when(tipo_segnalazione) {
            TipoSegnalazione.BACHECA -> {
                queryUrl = QueryUrl(TipoUrl.SETLIKEPOSTBACHECA)
                queryUrl.addParam("id_post", id_post)
            }
            else -> {
                queryUrl = QueryUrl(TipoUrl.SETLIKESEGNALAZIONE)
                queryUrl.addParam("id_segnalazione", id_post)
            }
        }

        queryUrl.addParam("uid",AppPreferences.uid)
        queryUrl.addParam("token",AppPreferences.token)
        queryUrl.addParam("like",azione, false)

        val client = OkHttpClient()
        val body = queryUrl.body.toRequestBody()
        val request = Request.Builder().method("POST",body).url(queryUrl.urlCompleto).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Failures are shown on the main thread; an exception message of "-1" gets the
                // no-connection text, and anything else gets the generic one.
                mainContext.runOnUiThread {
                    when (e.message) {
                        "-1" -> Toast.makeText(mainContext, mainContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
                        else -> Toast.makeText(mainContext, "...wrong or missing request", Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                mainContext.runOnUiThread {
                    try {
                        // Gets the JSON response
                        val json = JSONObject(response.body!!.string())
                        when (json.getString("status")) {
                            "ok" -> {
                                var count_like: Int
                                // flag_like, captured when the request was built, decides the
                                // direction. A post keeps count_like as a string, so it is parsed,
                                // raised by one and written back, for example "12" becomes "13".
                                if (flag_like) {
                                    when(tipo_segnalazione) {
                                        TipoSegnalazione.BACHECA ->{
                                            post!!.flag_like_utente = 1
                                            count_like = post!!.count_like.toInt() + 1
                                            post!!.count_like = count_like.toString()
                                        }
                                        else -> {
                                            // A report stores count_like as an Int and is updated
                                            // directly.
                                            segnalazione!!.flag_like_utente = 1
                                            count_like = segnalazione!!.count_like + 1
                                            segnalazione!!.count_like = count_like
                                        }
                                    }
                                    view.findViewById<ImageButton>(R.id.image_view_dettaglio_spotMostra_immagine_shaka_segui).setImageResource(R.drawable.shaka_post_sel)
                                } else {
                                    // Unlike: the flag goes back to 0 and the count drops by one,
                                    // for example 13 to 12, then the unselected icon is set.
                                    when(tipo_segnalazione){
                                        TipoSegnalazione.BACHECA -> {
                                            post!!.flag_like_utente = 0
                                            count_like = post!!.count_like.toInt() - 1
                                            post!!.count_like = count_like.toString()
                                        }
                                        else -> {
                                            segnalazione!!.flag_like_utente = 0
                                            count_like = segnalazione!!.count_like - 1
                                            segnalazione!!.count_like = count_like
                                        }
                                    }
                                    view.findViewById<ImageButton>(R.id.image_view_dettaglio_spotMostra_immagine_shaka_segui).setImageResource(R.drawable.shaka_post)
                                }
                            }
                            "errore" -> {
                                // Same error mapping as the detail request; an unknown code shows
                                // nothing.
                                when (json.getString("errore")) {
                                    "no_token" -> Toast.makeText(mainContext, "Sembra che il tuo account sia stato utilizzato su altro dispositivo", Toast.LENGTH_LONG).show()
                                    "token_scaduto" -> Toast.makeText(mainContext, "Token scaduto", Toast.LENGTH_LONG).show()
                                    "-1" -> Toast.makeText(mainContext, mainContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
                                }
                            }
                            else -> Toast.makeText(mainContext, "...wrong or missing request", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // This handler already runs on the main thread, so the toast is shown
                        // directly.
                        Toast.makeText(mainContext, "...wrong or missing request", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Rereads the like count, comment count and like flag from the model, with the report taking
     * precedence over the post. It then rewrites the two counters and the like icon. The chiudi
     * argument is not consulted. Because it uses requireView, it must only run while the view
     * exists.
     */
    override fun onDataReceived(chiudi: Boolean) {
        var count_like = 0
        var comment = 0
        var flag_like_utente = 0

        if (post != null) {
            count_like= post!!.count_like.toInt()
            comment = post!!.numero_commenti
            flag_like_utente = post!!.flag_like_utente
        }

        if (segnalazione != null) {
            count_like = segnalazione!!.count_like
            comment = segnalazione!!.numero_commenti
            flag_like_utente = segnalazione!!.flag_like_utente
        }

        requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_numero_seguiti).text = count_like.toString()
        requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_numero_commenti).text = comment.toString()

        if (flag_like_utente == 1) {
            requireView().findViewById<ImageButton>(R.id.image_view_dettaglio_spotMostra_immagine_shaka_segui).setImageResource(R.drawable.shaka_post_sel)
        } else {
            requireView().findViewById<ImageButton>(R.id.image_view_dettaglio_spotMostra_immagine_shaka_segui).setImageResource(R.drawable.shaka_post)
        }
    }

    /**
     * DialogFragment applies this style when it builds its dialog.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
}
