/*
 * Shows a mixed feed of Segnalazione items in one RecyclerView. Items with flag_previsione false
 * become surf-report rows and the rest become forecast rows, each with its own layout and view
 * holder. Both holders fill their views from the item and route taps on the row, author name, like
 * count and delete button to the SegnalazioniClickListener. A like tap sends a POST through OkHttp
 * and parses the reply into Dati with Gson. Only on esito "1" does it flip the item's like state
 * and count on the main thread and redraw that row.
 */
package it.dalneren.lineapp.Adapter

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.SegnalazioniClickListener
import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.DownloadImage
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TempoPubblicazione
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * View type codes returned by getItemViewType and checked in onCreateViewHolder and
 * onBindViewHolder. Only TIPO_SEGNALAZIONE is ever compared; every other item falls into the else
 * branches.
 */
private const val TIPO_SEGNALAZIONE = 0
private const val TIPO_PREVISIONE = 1

class SegnalazioniAdapter(
    var segnalazioni: List<Segnalazione>,
    val segnalazioniClickListener: SegnalazioniClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Picks the layout and holder from the view type, so any value other than TIPO_SEGNALAZIONE
     * yields a forecast holder. Each holder keeps the parent's context for string lookups.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType == TIPO_SEGNALAZIONE) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.riga_segnalazione_spot, parent, false)
            SegnalazioneViewHolder(view, segnalazioniClickListener, parent.context)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.riga_previsione, parent, false)
            PrevisioneViewHolder(view, segnalazioniClickListener, parent.context)

        }

    }

    override fun getItemCount(): Int {
        return segnalazioni.size
    }

    /**
     * The casts hold because the same getItemViewType result chose the holder class in
     * onCreateViewHolder. RecyclerView only binds a holder to positions of the view type it was
     * created for.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (getItemViewType(position)==TIPO_SEGNALAZIONE) {
            holder as SegnalazioneViewHolder
            holder.bind(segnalazioni[position])
        } else {
            holder as PrevisioneViewHolder
            holder.bind(segnalazioni[position])
        }


    }

    /**
     * flag_previsione false means a surf report and true means a forecast. An item with
     * flag_previsione true gets TIPO_PREVISIONE and the riga_previsione layout.
     */
    override fun getItemViewType(position: Int): Int {

        if (!segnalazioni[position].flag_previsione) {
            return TIPO_SEGNALAZIONE
        } else {
            return TIPO_PREVISIONE
        }

    }


    /**
     * Holder for forecast rows. bind redraws the row each time, and impostaLikePrevisione updates
     * it after a like request succeeds.
     */
    class PrevisioneViewHolder(itemView: View, val segnalazioniClickListener: SegnalazioniClickListener, var context: Context) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(segnalazione: Segnalazione) {

            // For the viewer's own posts the avatar code is AppPreferences.flag_coach parsed as an
            // integer, which throws NumberFormatException if it is not numeric. For other authors
            // the code is 1 when the post's flag_coach is "1", otherwise 0.
            var flag_coach = segnalazione.flag_coach == "1"

            // Insegnanti
            var coachOrSchool = if (segnalazione.id_utente==AppPreferences.uid){
                Integer.parseInt((AppPreferences.flag_coach));
            } else {
                if (flag_coach) {
                    1
                } else  {
                    0
                }
            }
            // A non-blank pubblicacome_id_scuola overrides both cases with 2, so a post published
            // as a school gets code 2 whatever the author's coach flag.
            if (!segnalazione.pubblicacome_id_scuola.isNullOrBlank()){
                coachOrSchool = 2
            }

            // The code goes to CircleTransform as its first argument, together with 10f, when the
            // author's avatar is loaded.
            Picasso.get()
                .load(segnalazione.immagine_utente)
                .transform(CircleTransform(coachOrSchool, 10f))
                .into(itemView.findViewById<ImageView>(R.id.image_view_avatar_previsione))


            itemView.findViewById<TextView>(R.id.text_view_utente_previsione).text =
                segnalazione.nome_utente



            // calcola returns a unit code and an amount. Codes "w", "m", "h" and "d" print the
            // amount with the matching unit string: tempo 3 with "h" gives "3 " plus the _hours
            // text. Code "a" prints the now text. Any other code writes nothing, so the view keeps
            // its previous text.
            val tempoPubblicazione = TempoPubblicazione.calcola(segnalazione.datatempo)
            when (tempoPubblicazione.tipo) {
                "w" -> {
                    itemView.findViewById<TextView>(R.id.text_view_tempo_previsione).text =
                        tempoPubblicazione.tempo.toString() + " " +context.getString(R.string._w)
                }
                "m" -> {

                    itemView.findViewById<TextView>(R.id.text_view_tempo_previsione).text =
                        tempoPubblicazione.tempo.toString() + " "+context.getString(R.string._minutes)

                }
                "h" -> {
                    itemView.findViewById<TextView>(R.id.text_view_tempo_previsione).text =
                        tempoPubblicazione.tempo.toString() + " " + context.getString(R.string._hours)
                }
                "d" -> {


                    itemView.findViewById<TextView>(R.id.text_view_tempo_previsione).text = tempoPubblicazione.tempo.toString() + " " + context.getString(
                        R.string._days
                    )
                }
                "a" -> itemView.findViewById<TextView>(R.id.text_view_tempo_previsione).text = context.getString(R.string.now)
            }

            // The title is built as HTML so the forecast word shows in bold.
            val span: String =
                context.getString(R.string.shared_a) + " <b>" + context.getString(R.string.forecast) + "</b>"


            val txt_titolo = itemView.findViewById<TextView>(R.id.textView48)
            // From API 24 (N) the fromHtml overload that takes a flag is used; older systems only
            // have the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txt_titolo.text = Html.fromHtml(
                    span,
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                txt_titolo.text = Html.fromHtml(span)
            }


            itemView.findViewById<TextView>(R.id.text_view_testo_previsione).text = segnalazione.testo

            // p_giorno is shown as given, while report rows use datatempo_ampm instead.
            itemView.findViewById<TextView>(R.id.text_view_data_ora_previsione).text = segnalazione.p_giorno

            // Sea state and wind codes "1" to "3" map to string labels; null or any other value
            // shows "-".
            if (segnalazione.p_mareggiata != null) {
                when (segnalazione.p_mareggiata) {
                    "1" -> itemView.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text =
                        context.getString(R.string.small)
                    "2" -> itemView.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text =
                        context.getString(R.string.medium2)
                    "3" -> itemView.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text =
                        context.getString(R.string.big)
                    else -> itemView.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text = "-"
                }
            } else {
                itemView.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text = "-"
            }

            if (segnalazione.p_vento != null) {
                when (segnalazione.p_vento) {
                    "1" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text =
                        context.getString(R.string.light_calm)
                    "2" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text =
                        context.getString(R.string.moderate)
                    "3" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text =
                        context.getString(R.string.strong)
                    else -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text = "-"
                }
            } else {
                itemView.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text = "-"
            }

            // Period codes become fixed second ranges: "1" shows 1-5 sec, "2" shows 6-10 sec and
            // "3" shows 10+ sec.
            if (segnalazione.p_periodo != null) {
                when (segnalazione.p_periodo) {
                    "1" -> itemView.findViewById<TextView>(R.id.text_view_periodo_previsione).text =
                        "1-5 sec"
                    "2" -> itemView.findViewById<TextView>(R.id.text_view_periodo_previsione).text =
                        "6-10 sec"
                    "3" -> itemView.findViewById<TextView>(R.id.text_view_periodo_previsione).text =
                        "10+ sec"
                    else -> itemView.findViewById<TextView>(R.id.text_view_periodo_previsione).text = "-"
                }
            } else {
                itemView.findViewById<TextView>(R.id.text_view_periodo_previsione).text = "-"
            }



            // The like icon reflects flag_like_utente: 1 shows shaka_post_sel, and any other value
            // shows shaka_post.
            if (segnalazione.flag_like_utente == 1) {
                itemView.findViewById<ImageButton>(R.id.image_view_like_previsione)
                    .setImageResource(R.drawable.shaka_post_sel)
            } else {
                itemView.findViewById<ImageButton>(R.id.image_view_like_previsione)
                    .setImageResource(R.drawable.shaka_post)
            }

            itemView.findViewById<TextView>(R.id.text_view_numero_like_previsione).text =
                segnalazione.count_like.toString()
            itemView.findViewById<TextView>(R.id.text_view_numero_commenti_previsione).text =
                segnalazione.numero_commenti.toString()

            // Liking is handled here instead of through the listener; the item and this row's view
            // go to impostaLikePrevisione.
            itemView.findViewById<ImageButton>(R.id.image_view_like_previsione).setOnClickListener {
                impostaLikePrevisione(segnalazione, itemView)
            }

            // Tapping the count, not the icon, opens the list of likes.
            itemView.findViewById<TextView>(R.id.text_view_numero_like_previsione)
                .setOnClickListener { segnalazioniClickListener.apriLike(segnalazione) }



            // A tap anywhere else on the row opens this forecast's comments.
            itemView.findViewById<ConstraintLayout>(R.id.relative_layout_riga_previsione)
                .setOnClickListener { segnalazioniClickListener.apriCommenti(segnalazione) }

            itemView.findViewById<TextView>(R.id.text_view_utente_previsione).setOnClickListener {
                segnalazioniClickListener.apriProfilo(
                    segnalazione
                )
            }

            // Only the viewer's own forecasts get a delete listener. For other authors the button
            // is set to GONE and no listener is attached.
            if (segnalazione.id_utente != AppPreferences.uid){
                itemView.findViewById<ImageButton>(R.id.image_button_cancella_previsione).visibility =
                    View.GONE
            }else{
                itemView.findViewById<ImageButton>(R.id.image_button_cancella_previsione).setOnClickListener {
                    segnalazioniClickListener.cancellaSegnalazione(
                        segnalazione
                    )
                }
            }


        }

        /**
         * Asks the server to set the opposite of the current like state. On success it applies the
         * same flip to the item and to this view.
         */
        private fun impostaLikePrevisione(segnalazione: Segnalazione, view: View) {
            // setlike is always the inverse of the stored flag: 1 sends "false", and 0 or any
            // other value sends "true".
            var setlike: String = "false"
            if (segnalazione.flag_like_utente == 1) {
                setlike = "false"
            } else {
                setlike = "true"
            }

            val url =
                QueryUrl(
                    TipoUrl.SETLIKEPREVISIONE
                )

            // The request carries the user's uid and token, the forecast's id and the like value.
            // The third argument false is passed only for like.
            url.addParam("uid", AppPreferences.uid)
            url.addParam("token", AppPreferences.token)
            url.addParam("id_previsione", segnalazione.id_previsione)
            url.addParam("like", setlike, false)

            // A new OkHttpClient is created per tap. The body comes from url.body, and the POST
            // goes to url.urlCompleto.
            val client = OkHttpClient()
            val body: RequestBody = url.body.toRequestBody()
            val request = Request.Builder()
                .method("POST", body)
                .url(url.urlCompleto)
                .build()

            // enqueue returns at once, and OkHttp calls onResponse or onFailure on a background
            // thread, not the main thread.
            client.newCall(request).enqueue(object : Callback {
                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // response.body may be null, so responseData may be null too.
                    val responseData = response.body?.string()
                    // The reply is parsed into Dati before switching threads, and only its esito
                    // field is read.
                    val dati = GsonBuilder().create().fromJson(responseData, Dati::class.java)

                    // View changes must run on the main thread, so the result handling is posted
                    // to the main Looper.
                    Handler(Looper.getMainLooper()).post {
                        if (dati.esito == "1") {
                            // 1 - flag toggles between 0 and 1. With flag 0 and count 4, a
                            // successful reply leaves flag 1, the selected icon and count 5; with
                            // flag 1 and count 5 it goes back to 0 and 4.
                            segnalazione.flag_like_utente = 1 - segnalazione.flag_like_utente

                            if (segnalazione.flag_like_utente == 1) {
                                view.findViewById<ImageButton>(R.id.image_view_like_previsione)
                                    .setImageResource(R.drawable.shaka_post_sel)
                                segnalazione.count_like += 1

                            } else {

                                view.findViewById<ImageButton>(R.id.image_view_like_previsione)
                                    .setImageResource(R.drawable.shaka_post)
                                segnalazione.count_like -= 1


                            }

                            view.findViewById<TextView>(R.id.text_view_numero_like_previsione).text =
                                segnalazione.count_like.toString()


                        }

                    }
                }

                // A failed request only prints a message, and the item, icon and count stay as
                // they were. Any esito other than "1" also leaves them unchanged.
                override fun onFailure(call: Call, e: IOException) {
                    println("Errore nell'esecuzione della richiesta")
                }
            })
        }

    }


    /**
     * Holder for surf-report rows. Text, medal, report values, media preview and like state come
     * from the item, and taps go to the listener.
     */
    class SegnalazioneViewHolder(itemView: View, val segnalazioniClickListener: SegnalazioniClickListener, var context: Context)
        :RecyclerView.ViewHolder(itemView) {

        fun bind(segnalazione: Segnalazione) {

            // urlImmagine becomes the photo URL when video is empty, otherwise the video
            // thumbnail. An empty result hides the media block further down.
            var urlImmagine = ""

            // The delete button is hidden for reports by other users; its listener is attached at
            // the end of bind in every case.
            if (segnalazione.id_utente != AppPreferences.uid){
                itemView.findViewById<ImageButton>(R.id.image_button_cancella_segnalazione).visibility =
                    View.GONE
            }

            //immagine o video?
            if (segnalazione.video.isEmpty()){
                itemView.findViewById<ImageView>(R.id.image_view_icona_play_segnalazione).visibility = View.GONE
                urlImmagine = segnalazione.foto
            }else{
                itemView.findViewById<ImageView>(R.id.image_view_icona_play_segnalazione).visibility = View.VISIBLE
                urlImmagine = segnalazione.thumb_video
            }


            // Only the surf report phrase is a literal. The lead-in comes from shared_a, and the
            // bold tag is rendered through fromHtml below.
            val span: String = context.getString(R.string.shared_a) +" <b>surf report</b>"

            val txt_titolo = itemView.findViewById<TextView>(R.id.textView18)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txt_titolo.text = Html.fromHtml(span, Html.FROM_HTML_MODE_LEGACY)
            } else {
                txt_titolo.text = Html.fromHtml(span)
            }



            itemView.findViewById<TextView>(R.id.text_view_utente_segnalazione).text = segnalazione.nome_utente



            // The level text wraps livello_surf in dots, so level 3 shows "・Surf Lv 3・".
            itemView.findViewById<TextView>(R.id.text_view_livello_surf_segnalazione).text = "・Surf Lv " +segnalazione.livello_surf+"・"
            var tipo_ambassador = segnalazione.tipo_ambassador

            // Ambassador types 0, 1 and 2 pick bronze, silver and gold. Any other value sets no
            // image, so the medal view keeps what it had.
            when (tipo_ambassador)  {
                0 -> itemView.findViewById<ImageView>(R.id.image_view_medaglia_segnalazione).setImageResource(
                        R.drawable.bronze)
                1 -> itemView.findViewById<ImageView>(R.id.image_view_medaglia_segnalazione).setImageResource(
                        R.drawable.silver)
                2 -> itemView.findViewById<ImageView>(R.id.image_view_medaglia_segnalazione).setImageResource(
                        R.drawable.gold)
            }
            itemView.findViewById<TextView>(R.id.text_view_testo_segnalazione).text = segnalazione.testo


            // Uses the same time formatting as the forecast rows, written to this row's time view.
            val tempoPubblicazione = TempoPubblicazione.calcola(segnalazione.datatempo)
            when (tempoPubblicazione.tipo) {
                "w" -> {
                    itemView.findViewById<TextView>(R.id.text_view_tempo_segnalazione).text =
                        tempoPubblicazione.tempo.toString() + " " +context.getString(R.string._w)
                }
                "m" -> {

                    itemView.findViewById<TextView>(R.id.text_view_tempo_segnalazione).text =
                        tempoPubblicazione.tempo.toString() + " "+context.getString(R.string._minutes)

                }
                "h" -> {
                    itemView.findViewById<TextView>(R.id.text_view_tempo_segnalazione).text =
                        tempoPubblicazione.tempo.toString() + " " + context.getString(R.string._hours)
                }
                "d" -> {


                    itemView.findViewById<TextView>(R.id.text_view_tempo_segnalazione).text = tempoPubblicazione.tempo.toString() + " " + context.getString(
                        R.string._days
                    )
                }
                "a" -> itemView.findViewById<TextView>(R.id.text_view_tempo_segnalazione).text = context.getString(R.string.now)
            }


            var flag_coach = segnalazione.flag_coach == "1"

            // The avatar code is chosen as for forecasts: own posts use the stored coach flag,
            // other authors get 1 or 0 from the post, and a school publisher forces 2.
            var coachOrSchool = if (segnalazione.id_utente==AppPreferences.uid){
                Integer.parseInt((AppPreferences.flag_coach));
            } else {
                if (flag_coach) {
                    1
                } else  {
                    0
                }
            }
            if (!segnalazione.pubblicacome_id_scuola.isNullOrBlank()){
                coachOrSchool = 2
            }

            Picasso.get()
                .load(segnalazione.immagine_utente)
                .transform(CircleTransform(coachOrSchool, 10f))
                .into(itemView.findViewById<ImageView>(R.id.image_view_avatar_segnalazione))


            // DownloadImage receives the image view and the progress bar and is started with the
            // URL. With no URL the whole media layout is set to GONE.
            if (urlImmagine.isNotEmpty()){
                DownloadImage(itemView.findViewById(R.id.image_view_immagine_segnalazione),itemView.findViewById<ProgressBar>(R.id.progress_bar_riga_segnalazione)).execute(
                    urlImmagine)
            }else{
                itemView.findViewById<ConstraintLayout>(R.id.layout_media_content_segnalazione).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.text_view_data_ora_segnalazione).text = segnalazione.datatempo_ampm

            // Wave height codes "1" to "4" and crowd codes "1" to "3" have labels. Other values
            // write nothing here, unlike the wind fields, which fall back to "-".
            when (segnalazione.altezza_onda) {
                "1" -> itemView.findViewById<TextView>(R.id.text_view_altezza_onda_segnalazione).text =
                    context.getString(R.string.knee)
                "2" -> itemView.findViewById<TextView>(R.id.text_view_altezza_onda_segnalazione).text =
                    context.getString(R.string.chest)
                "3" -> itemView.findViewById<TextView>(R.id.text_view_altezza_onda_segnalazione).text =
                    context.getString(R.string.head)
                "4" -> itemView.findViewById<TextView>(R.id.text_view_altezza_onda_segnalazione).text =
                    context.getString(R.string.overhead)
            }
            when (segnalazione.affollamento) {
                "1" -> itemView.findViewById<TextView>(R.id.text_view_affollamento_segnalazione).text =
                    context.getString(R.string.low)
                "2" -> itemView.findViewById<TextView>(R.id.text_view_affollamento_segnalazione).text =
                    context.getString(R.string.medium)
                "3" -> itemView.findViewById<TextView>(R.id.text_view_affollamento_segnalazione).text =
                    context.getString(R.string.high)
            }
            // Wind strength uses the same "1" to "3" labels as the forecast rows, with "-" for
            // null or unknown values.
            if (segnalazione.qty_vento != null) {
                when (segnalazione.qty_vento) {
                    "1" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_segnalazione).text =
                        context.getString(R.string.light_calm)
                    "2" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_segnalazione).text =
                        context.getString(R.string.moderate)
                    "3" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_segnalazione).text =
                        context.getString(R.string.strong)
                    else -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_segnalazione).text =
                        "-"
                }
            } else {
                itemView.findViewById<TextView>(R.id.text_view_intensita_vento_segnalazione).text = "-"
            }
            // Wind direction labels are fixed English words, not string resources.
            if (segnalazione.tipo_vento != null) {
                when (segnalazione.tipo_vento) {
                    "1" -> itemView.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text =
                        "Onshore"
                    "2" -> itemView.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text =
                        "Offshore"
                    "3" -> itemView.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text =
                        "Side"
                    else -> itemView.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text =
                        "-"
                }
            } else {
                itemView.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text = "-"
            }
            // Quality codes "1" to "5" pick smile1_icon to smile5_icon, so "4" shows smile4_icon.
            // Other values leave the image unchanged.
            when (segnalazione.quality_onda) {
                "1" -> itemView.findViewById<ImageView>(R.id.image_view_sufabilita_segnalazione).setImageResource(
                    R.drawable.smile1_icon
                )
                "2" -> itemView.findViewById<ImageView>(R.id.image_view_sufabilita_segnalazione).setImageResource(
                    R.drawable.smile2_icon
                )
                "3" -> itemView.findViewById<ImageView>(R.id.image_view_sufabilita_segnalazione).setImageResource(
                    R.drawable.smile3_icon
                )
                "4" -> itemView.findViewById<ImageView>(R.id.image_view_sufabilita_segnalazione).setImageResource(
                    R.drawable.smile4_icon
                )
                "5" -> itemView.findViewById<ImageView>(R.id.image_view_sufabilita_segnalazione).setImageResource(
                    R.drawable.smile5_icon
                    )
            }

            if (segnalazione.flag_like_utente == 1) {
                itemView.findViewById<ImageButton>(R.id.image_view_like_segnalazione)
                    .setImageResource(R.drawable.shaka_post_sel)
            } else {
                itemView.findViewById<ImageButton>(R.id.image_view_like_segnalazione)
                    .setImageResource(R.drawable.shaka_post)
            }

            itemView.findViewById<TextView>(R.id.text_view_numero_like_segnalazione).text =
                segnalazione.count_like.toString()
            itemView.findViewById<TextView>(R.id.text_view_numero_commenti_segnalazione).text =
                segnalazione.numero_commenti.toString()

            // As in forecast rows, the like button calls impostaLikeSegnalazione directly with
            // this item and this row's view.
            itemView.findViewById<ImageButton>(R.id.image_view_like_segnalazione).setOnClickListener {
                impostaLikeSegnalazione(segnalazione, itemView)
            }

            itemView.findViewById<TextView>(R.id.text_view_numero_like_segnalazione)
                .setOnClickListener { segnalazioniClickListener.apriLike(segnalazione) }

            // Tapping the picture opens the media through apriImmagine, while a tap elsewhere on
            // the row opens the comments.
            itemView.findViewById<ImageView>(R.id.image_view_immagine_segnalazione).setOnClickListener {
                segnalazioniClickListener.apriImmagine(
                    segnalazione
                )
            }

            itemView.findViewById<ConstraintLayout>(R.id.relative_layout_riga_segnalazione)
                .setOnClickListener { segnalazioniClickListener.apriCommenti(segnalazione) }

            itemView.findViewById<TextView>(R.id.text_view_utente_segnalazione).setOnClickListener {
                segnalazioniClickListener.apriProfilo(
                    segnalazione
                )
            }

            // Set on every row; for other users' reports the button is GONE, so it cannot be
            // tapped.
            itemView.findViewById<ImageButton>(R.id.image_button_cancella_segnalazione)
                .setOnClickListener { segnalazioniClickListener.cancellaSegnalazione(segnalazione) }

        }

        /**
         * Same flow as impostaLikePrevisione, but it calls SETLIKESEGNALAZIONE with
         * id_segnalazione and updates the report row's like icon and count.
         */
        private fun impostaLikeSegnalazione(segnalazione: Segnalazione, view: View) {
            var setlike: String = "false"
            if (segnalazione.flag_like_utente == 1) {
                setlike = "false"
            } else {
                setlike = "true"
            }

            val url =
                QueryUrl(
                    TipoUrl.SETLIKESEGNALAZIONE

                )

            url.addParam("uid", AppPreferences.uid)
            url.addParam("token", AppPreferences.token)
            url.addParam("id_segnalazione", segnalazione.id_segnalazione)
            url.addParam("like", setlike, false)

            // As in the forecast version, a new client is created per tap and url.body is POSTed
            // to url.urlCompleto.
            val client = OkHttpClient()
            val body: RequestBody = url.body.toRequestBody()
            val request = Request.Builder()
                .method("POST", body)
                .url(url.urlCompleto)
                .build()

            // On esito "1" the flag and count flip on the main thread exactly as for forecasts; a
            // failure only prints a message.
            client.newCall(request).enqueue(object : Callback {
                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    val responseData = response.body?.string()
                    val dati = GsonBuilder().create().fromJson(responseData, Dati::class.java)

                    Handler(Looper.getMainLooper()).post {
                        if (dati.esito == "1") {
                            segnalazione.flag_like_utente = 1 - segnalazione.flag_like_utente

                            if (segnalazione.flag_like_utente == 1) {
                                view.findViewById<ImageButton>(R.id.image_view_like_segnalazione)
                                    .setImageResource(R.drawable.shaka_post_sel)
                                segnalazione.count_like += 1

                            } else {

                                view.findViewById<ImageButton>(R.id.image_view_like_segnalazione)
                                    .setImageResource(R.drawable.shaka_post)
                                segnalazione.count_like -= 1


                            }

                            view.findViewById<TextView>(R.id.text_view_numero_like_segnalazione).text =
                                segnalazione.count_like.toString()


                        }

                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    println("Errore nell'esecuzione della richiesta")
                }
            })
        }



    }

}
