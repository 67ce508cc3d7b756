/*
 * Shows a mixed community feed in one RecyclerView, where each News item becomes a post, a surf
 * report, a forecast or an ad row. getItemViewType maps elemento_community and tipo_post to one of
 * four view-type codes. onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder casts back to that holder and calls its bind. Each bind fills texts, avatar and
 * media and sends navigation taps to communityClickListener. The like buttons of posts, reports
 * and forecasts send a POST through OkHttp and, on a successful status, flip the item's flag and
 * count on the UI thread.
 */
package it.dalneren.lineapp.Adapter

import android.content.Context
import android.os.Build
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

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.CommunityClickListener
import it.dalneren.lineapp.Model.News
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.DownloadImage
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TempoPubblicazione
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.IOException

/**
 * These are the view-type codes returned by getItemViewType. The click listeners below pass their
 * own kind codes (1 post, 2 report, 3 forecast), which are a separate numbering and not these
 * constants.
 */
private const val TIPO_NEWS_POST = 0
private const val TIPO_NEWS_SEGNALAZIONE = 1
private const val TIPO_NEWS_ADS = 2
private const val TIPO_NEWS_PREVISIONE = 3

/**
 * news is read by position on every call, so a caller that replaces it must also notify the
 * adapter. The same listener is handed to every holder.
 */
class CommunityAdapter (var news: List<News>, val communityClickListener: CommunityClickListener):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Inflates the layout for viewType and gives parent.context to the holders that need string
     * resources. Any code other than 0, 1 and 3, which in practice is TIPO_NEWS_ADS, builds an ad
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var viewHolder : RecyclerView.ViewHolder
        when(viewType){
            TIPO_NEWS_POST -> viewHolder = PostCommunityViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.riga_bacheca_spot,
                    parent,
                    false
                ), communityClickListener, parent.context
            )

            //SEGNALAZIONI
            TIPO_NEWS_SEGNALAZIONE -> viewHolder = SegnalazioneCommunityViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.riga_segnalazione_spot,
                    parent,
                    false
                ), communityClickListener, parent.context
            )

            TIPO_NEWS_PREVISIONE -> viewHolder = PrevisioneCmmunityViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.riga_previsione,
                    parent,
                    false
                ), communityClickListener, parent.context
            )

            else -> viewHolder = AdsCommunityViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.riga_ads_spot,
                    parent,
                    false
                ), communityClickListener
            )
        }


        return viewHolder
    }

    override fun getItemCount(): Int {
        return news.size
    }

    /**
     * The casts hold because RecyclerView passes a holder that was created for the same
     * getItemViewType result as this position. A mismatch would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)){

            TIPO_NEWS_POST -> {
                holder as PostCommunityViewHolder
                holder.bind(news[position])
            }

            TIPO_NEWS_SEGNALAZIONE -> {
                holder as SegnalazioneCommunityViewHolder
                holder.bind(news[position])
            }

            TIPO_NEWS_PREVISIONE -> {
                holder as PrevisioneCmmunityViewHolder
                holder.bind(news[position])
            }

            else -> {
                holder as AdsCommunityViewHolder
                holder.bind(news[position])
            }
        }
    }


    /**
     * Worked cases: "segn" gives 1 and "prev" gives 3. "post" with tipo_post "ads" gives 2. "post"
     * with any other tipo_post, or any other elemento_community value, gives 0. An ad is
     * recognised only inside a "post" item.
     */
    override fun getItemViewType(position: Int): Int {
        return if (news[position].elemento_community == "segn") TIPO_NEWS_SEGNALAZIONE else
            if (news[position].elemento_community == "prev") TIPO_NEWS_PREVISIONE else
                if (news[position].elemento_community == "post") {
                    if (news[position].tipo_post =="ads")
                        TIPO_NEWS_ADS else
                        TIPO_NEWS_POST} else TIPO_NEWS_POST
    }

    /**
     * Binds a regular post row. context serves string lookups, and communityClickListener receives
     * every navigation tap from the row.
     */
    class PostCommunityViewHolder(itemView: View, val communityClickListener: CommunityClickListener, var context: Context):
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: News) {

            // gravatar starts as the user's image and is replaced by the school logo below when
            // the post was published as a school. It then decides both whether an avatar is loaded
            // and its border radius.
            var gravatar = item.immagine_utente

            // A non-blank pubblicacome_id_scuola means the post was published as a school, so the
            // school name is shown and the surf level and medal are hidden. The other branch shows
            // them again, because recycled rows may have hidden them.
            if (!item.pubblicacome_id_scuola.isNullOrBlank()) {
                gravatar = item.logo_scuola
                itemView.findViewById<TextView>(R.id.text_view_utente_bacheca_spot).text = item.nome_scuola
                itemView.findViewById<TextView>(R.id.text_view_livello_surf_bacheca_spot).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.image_view_medaglia_bacheca_spot).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.text_view_utente_bacheca_spot).text = item.nome_utente
                itemView.findViewById<TextView>(R.id.text_view_livello_surf_bacheca_spot).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.image_view_medaglia_bacheca_spot).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.text_view_livello_surf_bacheca_spot).text = "\u30fbSurf Lv " + item.livello_surf + "\u30fb"
                // tipo_ambassador 0, 1 and 2 pick bronze, silver and gold. Any other value leaves
                // the medal image as it was.
                when (item.tipo_ambassador) {
                    0 -> itemView.findViewById<ImageView>(R.id.image_view_medaglia_bacheca_spot)
                        .setImageResource(R.drawable.bronze)
                    1 -> itemView.findViewById<ImageView>(R.id.image_view_medaglia_bacheca_spot)
                        .setImageResource(R.drawable.silver)
                    2 -> itemView.findViewById<ImageView>(R.id.image_view_medaglia_bacheca_spot)
                        .setImageResource(R.drawable.gold)
                }
            }


            // This label is hidden on every post row.
            itemView.findViewById<ImageView>(R.id.vetrina_post_label).visibility = View.GONE
            // testo is parsed as HTML, so tags in it are rendered rather than shown as text.
            itemView.findViewById<TextView>(R.id.text_view_testo_bacheca_spot).text = Html.fromHtml(item.testo)


            // Same unit mapping as the other rows: tipo "d" with tempo 2 shows "2 " plus the _days
            // string, and an unknown tipo leaves the previous text.
            val tempo = TempoPubblicazione.calcola(item.datatempo)

            when (tempo.tipo) {
                "a" -> itemView.findViewById<TextView>(R.id.text_view_tempo_bacheca_spot).text =
                    context.getString(R.string.now)
                "m" -> itemView.findViewById<TextView>(R.id.text_view_tempo_bacheca_spot).text =
                    tempo.tempo.toString() + " " + context.getString(R.string._minutes)
                "h" -> itemView.findViewById<TextView>(R.id.text_view_tempo_bacheca_spot).text =
                    tempo.tempo.toString() + " " + context.getString(R.string._hours)
                "d" -> itemView.findViewById<TextView>(R.id.text_view_tempo_bacheca_spot).text =
                    tempo.tempo.toString() + " " + context.getString(R.string._days)
                "w" -> itemView.findViewById<TextView>(R.id.text_view_tempo_bacheca_spot).text =
                    tempo.tempo.toString() + " " + context.getString(R.string._w)
            }

            //controllo se c'è il like e graficamente lo segno
            if (item.flag_like_utente == "1")
                itemView.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post_sel)
            else
                itemView.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post)


            // When there is text, the header reads the posted_something string followed by the
            // spot name in bold. When there is none, the body view is emptied and its height set
            // to 10 pixels, so it takes almost no room.
            if (item.testo.isNotEmpty()) {
                val nameHtml = context.getString(R.string.posted_something) + " <b>" + item.nome_spot + "</b>"
                // The Html.fromHtml overload with a mode flag exists from API 24 (N). Older
                // devices use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    itemView.findViewById<TextView>(R.id.textview_destinazione_post).text =
                        Html.fromHtml(nameHtml, Html.FROM_HTML_MODE_LEGACY)
                else
                    itemView.findViewById<TextView>(R.id.textview_destinazione_post).text =
                        Html.fromHtml(nameHtml)

            } else {
                itemView.findViewById<TextView>(R.id.text_view_testo_bacheca_spot).text = ""
                var params = itemView.findViewById<TextView>(R.id.text_view_testo_bacheca_spot).layoutParams as ConstraintLayout.LayoutParams
                params.height = 10
                itemView.findViewById<TextView>(R.id.text_view_testo_bacheca_spot).layoutParams = params
            }


            //BORDO COLORATO - bordo diverso se sei tu o un altro utente... o se sei un coach
            var tipo: Int =
                if (item.id_utente == AppPreferences.uid)
                    // For the user's own post, the stored flag_coach string becomes the number,
                    // and toInt throws if it is not numeric.
                    AppPreferences.flag_coach.toInt()
                else
                    0

            // Later checks override earlier ones, so school (2) beats item.flag_coach (1), which
            // beats the own-user flag. Example: the user's own post, stored flag "0" and
            // item.flag_coach true gives 1.
            if (item.flag_coach)
                tipo = 1

            if (!item.pubblicacome_id_scuola.isNullOrBlank())
                tipo = 2

            var raggio : Float = 10F

            // A null gravatar, or a URL containing this file name, gets radius 2F; any other gets
            // 10F. The radius is the second CircleTransform argument.
            if (gravatar == null || gravatar.contains("small_icon_avatar.png"))
                raggio = 2F

            // A null or blank gravatar starts no load.
            if (!gravatar.isNullOrBlank())
                Picasso.get().load(gravatar).transform(CircleTransform(tipo, raggio)).into(itemView.findViewById<ImageView>(R.id.image_view_avatar_bacheca_spot))
            itemView.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).text =
                item.count_like.toString()
            itemView.findViewById<TextView>(R.id.text_view_numero_commenti_bacheca_spot).text =
                item.numero_commenti

            //handling delle immagini nel post
            var urlImmagine: String? = ""

            // Only "immagine" and "ads" posts use thumb as the media URL. Other types start with
            // no media unless the video check below applies.
            urlImmagine =
                if (item.tipo_post == "immagine" || item.tipo_post == "ads")
                    item.thumb
                else
                    ""

            // A "video" post takes thumb_video as its preview and shows the play icon. Every other
            // type hides the icon again for recycled rows.
            if (item.tipo_post == "video") {
                urlImmagine = item.thumb_video
                itemView.findViewById<ImageView>(R.id.image_view_icona_play_bacheca).visibility =
                    View.VISIBLE
            } else
                itemView.findViewById<ImageView>(R.id.image_view_icona_play_bacheca).visibility =
                    View.GONE


            // Only the post's owner sees the operations button, shown with the delete icon and
            // wired to cancella. It is hidden otherwise so recycled rows do not keep it.
            if (item.id_utente_owner == AppPreferences.uid) {
                itemView.findViewById<ImageButton>(R.id.image_button_operazioni_post).visibility =
                    View.VISIBLE
                itemView.findViewById<ImageButton>(R.id.image_button_operazioni_post)
                    .setImageResource(R.drawable.delete_icon)

                itemView.findViewById<ImageButton>(R.id.image_button_operazioni_post)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            communityClickListener.cancella(item)
                        }
                    })
            } else
                itemView.findViewById<ImageButton>(R.id.image_button_operazioni_post).visibility =
                    View.GONE


            // DownloadImage gets the image view and its progress bar and is started with the URL.
            // The media block is shown only when there is a URL.
            if (urlImmagine != "") {

                DownloadImage(
                    itemView.findViewById<ImageView>(R.id.image_view_immagine_bacheca),
                    itemView.findViewById<ProgressBar>(R.id.progress_bar_riga_post)
                ).execute(urlImmagine)
                itemView.findViewById<ConstraintLayout>(R.id.relative_layout_immagine_riga_bacheca).visibility =
                    View.VISIBLE
            } else
                itemView.findViewById<ConstraintLayout>(R.id.relative_layout_immagine_riga_bacheca).visibility =
                    View.GONE


            // qty_files counts every file and the first one is displayed, so the badge shows the
            // rest. For example, 3 files show "2", while 0 or 1 files hide the icon, the number
            // and the grey overlay.
            if (item.qty_files <= 1) {
                itemView.findViewById<ImageView>(R.id.image_view_icona_numero_immagini_riga_bacheca).visibility =
                    View.GONE
                itemView.findViewById<TextView>(R.id.text_view_numero_immagini_riga_bacheca).visibility =
                    View.GONE
                itemView.findViewById<View>(R.id.view_grigio_riga_bacheca).visibility = View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.image_view_icona_numero_immagini_riga_bacheca).visibility =
                    View.VISIBLE
                itemView.findViewById<TextView>(R.id.text_view_numero_immagini_riga_bacheca).visibility =
                    View.VISIBLE
                itemView.findViewById<View>(R.id.view_grigio_riga_bacheca).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.text_view_numero_immagini_riga_bacheca).text =
                    (item.qty_files - 1).toString()
            }


            // A like tap goes through impostaLikePost, which waits for the server before changing
            // the icon or count.
            itemView.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        impostaLikePost(item, itemView)
                    }
                })

            // The second argument 1 marks calls from post rows. Report rows pass 2 and forecast
            // rows pass 3 to the same listener methods.
            itemView.findViewById<ImageView>(R.id.image_view_immagine_bacheca)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        communityClickListener.apriImmagine(item, 1)
                    }
                })

            // Tapping the rest of the row opens the comments for the post.
            itemView.findViewById<ConstraintLayout>(R.id.constraint_layout_riga_bacheca)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        communityClickListener.apriCommenti(item, 1)
                    }
                })

            itemView.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        communityClickListener.apriLike(item, 1)
                    }
                })

            // The header opens the school when the post has an id_scuola, otherwise the spot.
            itemView.findViewById<TextView>(R.id.textview_destinazione_post)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (!item.id_scuola.isNullOrBlank())
                            communityClickListener.apriScuola(item.id_scuola)
                        else
                            communityClickListener.apriSpot(item.id_spot)
                    }
                })


            // A user-authored post opens the owner's profile. A school-authored one calls
            // apriProfilo with only the school id.
            itemView.findViewById<TextView>(R.id.text_view_utente_bacheca_spot)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (item.pubblicacome_id_scuola.isNullOrBlank())
                            communityClickListener.apriProfilo(item.id_utente_owner, null)
                        else
                            communityClickListener.apriProfilo(null, item.pubblicacome_id_scuola)
                    }
                })
        }

        /**
         * Sends the opposite of the current like state: flag "1" sends like "false", and any other
         * flag sends "true". The local flag, count and icon change only after a successful HTTP
         * status, and the response body is never read.
         */
        private fun impostaLikePost(bacheca: News, view: View) {
            var likeDiff: String
            likeDiff =
                if (bacheca.flag_like_utente == "1")
                    "false"
                else
                    "true"


            // QueryUrl collects uid, token, post id and like value. Its body becomes the POST body
            // and urlCompleto the target address.
            val body: QueryUrl = QueryUrl(TipoUrl.SETLIKEPOSTBACHECA)
            body.addParam("uid", AppPreferences.uid)
            body.addParam("token", AppPreferences.token)
            body.addParam("id_post", bacheca.id)
            body.addParam("like", likeDiff, false)

            // A new OkHttpClient is built on every like tap.
            val client: OkHttpClient = OkHttpClient()
            val rawRequestBody = body.body.toRequestBody()
            val request = Request.Builder().method("POST", rawRequestBody).url(body.urlCompleto).build()
            val call: Call = client.newCall(request)
            // enqueue returns at once, and the callbacks run on an OkHttp background thread, which
            // is why view changes are posted to the view.
            call.enqueue(object : Callback {
                // On a network failure only the stack trace is printed, and the row stays as it
                // was.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    // Closing first still works because only the status code is used, and
                    // isSuccessful reads it from the Response rather than the body.
                    response.close()
                    if (!response.isSuccessful)
                        return

                    // aggiorno il like sulla UI thread
                    view.post {
                        // The toggle reads the flag at response time. "1" becomes "0" and the
                        // count drops by one, for example 5 to 4. Anything else becomes "1" and
                        // the count rises by one.
                        if (bacheca.flag_like_utente == "1") {
                            bacheca.flag_like_utente = "0"
                            bacheca.count_like -= 1
                            view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post)
                        } else {
                            bacheca.flag_like_utente = "1"
                            bacheca.count_like += 1
                            view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post_sel)
                        }
                        view.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).text =
                            bacheca.count_like.toString()
                    }
                }
            })
        }

    }

    /**
     * Binds a surf-report row: author, media, the report's wave and wind fields, likes and
     * comments.
     */
    class SegnalazioneCommunityViewHolder(itemView: View, val communityClickListener: CommunityClickListener, var context: Context):
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: News) {

            // The delete button appears only for the report's author as given by id_utente,
            // whereas post rows compare id_utente_owner.
            if (item.id_utente != AppPreferences.uid)
                itemView.findViewById<ImageButton>(R.id.image_button_cancella_segnalazione).visibility = View.GONE
            else
                itemView.findViewById<ImageButton>(R.id.image_button_cancella_segnalazione).visibility = View.VISIBLE

            //handling della segnalazione con o senza video
            var urlImmagine: String? = ""
            // A report without video shows foto. A report with video shows thumb_video and the
            // play icon.
            if (item.video.isEmpty()) {
                itemView.findViewById<ImageView>(R.id.image_view_icona_play_segnalazione).visibility = View.GONE
                urlImmagine = item.foto
            } else {
                itemView.findViewById<ImageView>(R.id.image_view_icona_play_segnalazione).visibility = View.VISIBLE
                urlImmagine = item.thumb_video
            }

            itemView.findViewById<TextView>(R.id.text_view_utente_segnalazione).text = item.nome_utente
            // Same level text as post rows: livello_surf framed by middle dots.
            itemView.findViewById<TextView>(R.id.text_view_livello_surf_segnalazione).text = "・Surf Lv " + item.livello_surf + "・"


            when(item.tipo_ambassador) {
                0 -> itemView.findViewById<ImageView>(R.id.image_view_medaglia_segnalazione).setImageResource(R.drawable.bronze)
                1 -> itemView.findViewById<ImageView>(R.id.image_view_medaglia_segnalazione).setImageResource(R.drawable.silver)
                2 -> itemView.findViewById<ImageView>(R.id.image_view_medaglia_segnalazione).setImageResource(R.drawable.gold)
            }


            // The title is the shared_a string, a bold "surf report", the on string and the spot
            // in bold. A school-authored report drops the spot part.
            var titleHtml = context.getString(R.string.shared_a) + " <b>surf report</b> " + context.getString(R.string.on) + " <b>" + item.nome_spot + "</b>"

            if (!item.pubblicacome_id_scuola.isNullOrBlank())
                titleHtml = context.getString(R.string.shared_a) + " <b>surf report</b> "

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                itemView.findViewById<TextView>(R.id.textView18).text = Html.fromHtml(titleHtml, Html.FROM_HTML_MODE_LEGACY)
            else
                itemView.findViewById<TextView>(R.id.textView18).text = Html.fromHtml(titleHtml)


            itemView.findViewById<TextView>(R.id.text_view_testo_segnalazione).text = item.testo

            val tempo = TempoPubblicazione.calcola(item.datatempo)

            when (tempo.tipo) {
                "a" -> itemView.findViewById<TextView>(R.id.text_view_tempo_segnalazione).text = context.getString(R.string.now)
                "m" -> itemView.findViewById<TextView>(R.id.text_view_tempo_segnalazione).text = tempo.tempo.toString() + " " + context.getString(
                    R.string._minutes
                )
                "h" -> itemView.findViewById<TextView>(R.id.text_view_tempo_segnalazione).text = tempo.tempo.toString() + " " + context.getString(
                    R.string._hours
                )
                "d" -> itemView.findViewById<TextView>(R.id.text_view_tempo_segnalazione).text = tempo.tempo.toString() + " " + context.getString(
                    R.string._days
                )
                "w" -> itemView.findViewById<TextView>(R.id.text_view_tempo_segnalazione).text = tempo.tempo.toString() + " " + context.getString(
                    R.string._w
                )
            }



            // The priority differs from post rows: here the own-user flag overrides
            // item.flag_coach, and school still wins. Example: own report, stored flag "0",
            // item.flag_coach true gives 0.
            var tipo : Int =
                if(item.flag_coach)
                    1
                else
                    0

            // The stored flag_coach string must be numeric, or toInt throws.
            if (item.id_utente == AppPreferences.uid)
                tipo = AppPreferences.flag_coach.toInt()


            if (!item.pubblicacome_id_scuola.isNullOrBlank())
                tipo = 2


            var  raggio = 10F

            // Radius 2F for an avatar URL containing this file name, 10F otherwise.
            if(item.immagine_utente.contains("small_icon_avatar.png"))
                raggio = 2F

            Picasso.get().load(item.immagine_utente).transform(CircleTransform(tipo, raggio)).into(itemView.findViewById<ImageView>(R.id.image_view_avatar_segnalazione))




            // The media block is shown only when the URL chosen above is non-empty.
            if (urlImmagine.length > 0) {

                DownloadImage(
                    itemView.findViewById<ImageView>(R.id.image_view_immagine_segnalazione),
                    itemView.findViewById<ProgressBar>(R.id.progress_bar_riga_segnalazione)
                ).execute(urlImmagine)
                itemView.findViewById<ConstraintLayout>(R.id.layout_media_content_segnalazione).visibility =
                    View.VISIBLE
            } else
                itemView.findViewById<ConstraintLayout>(R.id.layout_media_content_segnalazione).visibility =
                    View.GONE




            // This is the report's own time string, separate from the relative publication time
            // above.
            itemView.findViewById<TextView>(R.id.text_view_data_ora_segnalazione).text = item.datatempo_ampm

            // Wave codes "1" to "4" map to the knee, chest, head and overhead strings. Any other
            // value sets no text.
            when (item.altezza_onda) {
                "1" -> itemView.findViewById<TextView>(R.id.text_view_altezza_onda_segnalazione).text = context.getString(R.string.knee)
                "2" -> itemView.findViewById<TextView>(R.id.text_view_altezza_onda_segnalazione).text = context.getString(R.string.chest)
                "3" -> itemView.findViewById<TextView>(R.id.text_view_altezza_onda_segnalazione).text = context.getString(R.string.head)
                "4" -> itemView.findViewById<TextView>(R.id.text_view_altezza_onda_segnalazione).text = context.getString(R.string.overhead)
            }

            // Crowd codes "1" to "3" map to the low, medium and high strings. Any other value sets
            // no text.
            when (item.affollamento) {
                "1" -> itemView.findViewById<TextView>(R.id.text_view_affollamento_segnalazione).text = context.getString(R.string.low)
                "2" -> itemView.findViewById<TextView>(R.id.text_view_affollamento_segnalazione).text = context.getString(R.string.medium)
                "3" -> itemView.findViewById<TextView>(R.id.text_view_affollamento_segnalazione).text = context.getString(R.string.high)
            }

            // Wind strength "1" to "3" maps to light_calm, moderate and strong. A null value or
            // any other code shows "-".
            if (item.qty_vento != null) {
                when (item.qty_vento) {
                    "1" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_segnalazione).text = context.getString(R.string.light_calm)
                    "2" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_segnalazione).text = context.getString(R.string.moderate)
                    "3" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_segnalazione).text = context.getString(R.string.strong)
                    else -> {
                        itemView.findViewById<TextView>(R.id.text_view_intensita_vento_segnalazione).text = "-"
                    }
                }
            } else
                itemView.findViewById<TextView>(R.id.text_view_intensita_vento_segnalazione).text = "-"


            // Wind type "1" to "3" shows Onshore, Offshore or Side. A null value or any other code
            // shows "-".
            if (item.tipo_vento != null) {
                when (item.tipo_vento) {
                    "1" -> itemView.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text = "Onshore"
                    "2" -> itemView.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text = "Offshore"
                    "3" -> itemView.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text = "Side"
                    else -> {
                        itemView.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text = "-"
                    }
                }
            } else
                itemView.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text = "-"


            // Quality "1" to "5" picks one of five smile icons. Other values leave the image
            // unchanged.
            when (item.quality_onda) {
                "1" -> itemView.findViewById<ImageView>(R.id.image_view_sufabilita_segnalazione).setImageResource(R.drawable.smile1_icon)
                "2" -> itemView.findViewById<ImageView>(R.id.image_view_sufabilita_segnalazione).setImageResource(R.drawable.smile2_icon)
                "3" -> itemView.findViewById<ImageView>(R.id.image_view_sufabilita_segnalazione).setImageResource(R.drawable.smile3_icon)
                "4" -> itemView.findViewById<ImageView>(R.id.image_view_sufabilita_segnalazione).setImageResource(R.drawable.smile4_icon)
                "5" -> itemView.findViewById<ImageView>(R.id.image_view_sufabilita_segnalazione).setImageResource(R.drawable.smile5_icon)

            }
            //controllo se c'è il like e graficamente lo segno
            if (item.flag_like_utente == "1")
                // The icon reflects flag_like_utente at bind time, and only "1" counts as liked.
                itemView.findViewById<ImageButton>(R.id.image_view_like_segnalazione).setImageResource(R.drawable.shaka_post_sel)
            else
                itemView.findViewById<ImageButton>(R.id.image_view_like_segnalazione).setImageResource(R.drawable.shaka_post)

            itemView.findViewById<TextView>(R.id.text_view_numero_like_segnalazione).text = item.count_like.toString()
            itemView.findViewById<TextView>(R.id.text_view_numero_commenti_segnalazione).text = item.numero_commenti.toString()



            // A like tap goes through impostaLikeSegnalazione, which changes the row only after
            // the server answers.
            itemView.findViewById<ImageButton>(R.id.image_view_like_segnalazione)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        impostaLikeSegnalazione(item, itemView)
                    }
                })

            // The counter opens the list of likes, passing kind 2 for reports.
            itemView.findViewById<TextView>(R.id.text_view_numero_like_segnalazione)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        communityClickListener.apriLike(item, 2)
                    }
                })

            itemView.findViewById<ImageView>(R.id.image_view_immagine_segnalazione)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        communityClickListener.apriImmagine(item, 2)
                    }
                })


            // Tapping the rest of the row opens the comments with kind 2.
            itemView.findViewById<ConstraintLayout>(R.id.relative_layout_riga_segnalazione)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        communityClickListener.apriCommenti(item, 2)
                    }
                })

            //OnClick sull'utente
            itemView.findViewById<TextView>(R.id.text_view_utente_segnalazione)
                .setOnClickListener(object : View.OnClickListener {
                    // Unlike post rows, a school-authored report opens the school screen directly
                    // instead of calling apriProfilo.
                    override fun onClick(v: View?) {
                        if (item.pubblicacome_id_scuola.isNullOrBlank()) // pubblica come sè stesso
                            communityClickListener.apriProfilo(item.id_utente, null)
                        else
                            communityClickListener.apriScuola(item.pubblicacome_id_scuola) //mostra l'id scuola
                    }
                })


            //Onclick sullo spot
            itemView.findViewById<TextView>(R.id.textView18)
                .setOnClickListener(object : View.OnClickListener {
                    // The school id wins over the spot, as on post rows.
                    override fun onClick(v: View?) {
                        if (!item.id_scuola.isNullOrBlank())
                            communityClickListener.apriScuola(item.id_scuola)
                        else
                            communityClickListener.apriSpot(item.id_spot)
                    }

                })
            // The listener is set on every bind, whether or not the button is visible for this
            // user.
            itemView.findViewById<ImageButton>(R.id.image_button_cancella_segnalazione)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        communityClickListener.cancella(item)
                    }
                })
        }

        /**
         * Same flow as impostaLikePost, with SETLIKESEGNALAZIONE and id_segnalazione. The item and
         * row are changed on the UI thread only after a successful status.
         */
        private fun impostaLikeSegnalazione(segnalazione: News, view: View) {
            val likeDiff: String
            likeDiff =
                if (segnalazione.flag_like_utente == "1")
                    "false"
                else
                    "true"


            // The report is identified by id_segnalazione, not by the id field used for posts.
            val body: QueryUrl = QueryUrl(TipoUrl.SETLIKESEGNALAZIONE)
            body.addParam("uid", AppPreferences.uid)
            body.addParam("token", AppPreferences.token)
            body.addParam("id_segnalazione", segnalazione.id_segnalazione)
            body.addParam("like", likeDiff, false)

            val client: OkHttpClient = OkHttpClient()
            val rawRequestBody = body.body.toRequestBody()
            val request = Request.Builder().method("POST", rawRequestBody).url(body.urlCompleto).build()
            val call: Call = client.newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is not needed, because only the status decides.
                    response.close()
                    if (!response.isSuccessful)
                        return

                    // aggiorno il like sulla UI thread
                    view.post {
                        // Example: flag "0" with count 2 becomes "1" with 3, and the selected icon
                        // is shown.
                        if (segnalazione.flag_like_utente == "1") {
                            segnalazione.flag_like_utente = "0"
                            segnalazione.count_like -= 1
                            view.findViewById<ImageButton>(R.id.image_view_like_segnalazione).setImageResource(R.drawable.shaka_post)
                        } else {
                            segnalazione.flag_like_utente = "1"
                            segnalazione.count_like += 1
                            view.findViewById<ImageButton>(R.id.image_view_like_segnalazione).setImageResource(R.drawable.shaka_post_sel)
                        }
                        view.findViewById<TextView>(R.id.text_view_numero_like_segnalazione).text =
                            segnalazione.count_like.toString()
                    }
                }
            })
        }


    }


    /**
     * Ad row: thumb is downloaded into the ad image, and a tap passes link to apriLink. Nothing
     * else of the item is shown.
     */
    class AdsCommunityViewHolder(var itemView: View, var communityClickListener: CommunityClickListener):
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: News) {
            DownloadImage(itemView.findViewById<ImageView>(R.id.image_view_ads_community), itemView.findViewById<ProgressBar>(R.id.progress_bar_riga_ads)).execute(item.thumb)

            itemView.findViewById<ImageView>(R.id.image_view_ads_community).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    communityClickListener.apriLink(item.link)
                }
            })
        }
    }


    /**
     * Binds a forecast row, which follows the report row's structure but fills forecast fields.
     */
    class PrevisioneCmmunityViewHolder(itemView: View, val communityClickListener: CommunityClickListener, var context : Context) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: News) {

            // Only the forecast's author (id_utente) sees the delete button.
            if (item.id_utente != AppPreferences.uid)
                itemView.findViewById<ImageButton>(R.id.image_button_cancella_previsione).visibility = View.GONE
            else
                itemView.findViewById<ImageButton>(R.id.image_button_cancella_previsione).visibility = View.VISIBLE

            itemView.findViewById<TextView>(R.id.text_view_utente_previsione).text = item.nome_utente

            // The title is shared_a, the bold forecast string, on, and the bold spot name. A
            // school-authored forecast keeps only the first two parts.
            var titleHtml = context.getString(R.string.shared_a) + " <b>" + context.getString(R.string.forecast) + "</b>" + context.getString(R.string.on) + " <b>" + item.nome_spot + "</b>"

            if (!item.pubblicacome_id_scuola.isNullOrBlank())
                titleHtml = context.getString(R.string.shared_a) + " <b>" + context.getString(R.string.forecast)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                itemView.findViewById<TextView>(R.id.textView48).text = Html.fromHtml(titleHtml, Html.FROM_HTML_MODE_LEGACY)
            else
                itemView.findViewById<TextView>(R.id.textView48).text = Html.fromHtml(titleHtml)

            itemView.findViewById<TextView>(R.id.text_view_testo_previsione).text = item.testo

            // The same relative-time mapping as the other rows. An unknown tipo sets no text.
            val tempo = TempoPubblicazione.calcola(item.datatempo)

            when (tempo.tipo) {
                "a" -> itemView.findViewById<TextView>(R.id.text_view_tempo_previsione).text = context.getString(R.string.now)
                "m" -> itemView.findViewById<TextView>(R.id.text_view_tempo_previsione).text = tempo.tempo.toString() + " " + context.getString(
                    R.string._minutes
                )
                "h" -> itemView.findViewById<TextView>(R.id.text_view_tempo_previsione).text = tempo.tempo.toString() + " " + context.getString(
                    R.string._hours
                )
                "d" -> itemView.findViewById<TextView>(R.id.text_view_tempo_previsione).text = tempo.tempo.toString() + " " + context.getString(
                    R.string._days
                )
                "w" -> itemView.findViewById<TextView>(R.id.text_view_tempo_previsione).text = tempo.tempo.toString() + " " + context.getString(
                    R.string._w
                )
            }

            // Same priority as report rows: the own-user flag overrides item.flag_coach, and
            // school (2) overrides both.
            var tipo : Int =
                if(item.flag_coach)
                    1
                else
                    0

            if (item.id_utente == AppPreferences.uid)
                tipo = AppPreferences.flag_coach.toInt()


            if (!item.pubblicacome_id_scuola.isNullOrBlank())
                tipo = 2


            var  raggio = 10F

            if(item.immagine_utente.contains("small_icon_avatar.png"))
                raggio = 2F

            Picasso.get().load(item.immagine_utente).transform(CircleTransform(tipo, raggio)).into(itemView.findViewById<ImageView>(R.id.image_view_avatar_previsione))

            // p_giorno fills the date field in place of a report's time string.
            itemView.findViewById<TextView>(R.id.text_view_data_ora_previsione).text = item.p_giorno

            // Swell codes "1" to "3" map to the small, medium2 and big strings. A null value or
            // any other code shows "-".
            if (item.p_mareggiata != null) {
                when (item.p_mareggiata) {
                    "1" -> itemView.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text = context.getString(R.string.small)
                    "2" -> itemView.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text = context.getString(R.string.medium2)
                    "3" -> itemView.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text = context.getString(R.string.big)
                    else -> {
                        itemView.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text = "-"
                    }
                }
            } else
                itemView.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text = "-"

            // Wind strength uses the same three strings as report rows, with "-" for null or
            // unknown codes.
            if (item.p_vento != null) {
                when (item.p_vento) {
                    "1" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text = context.getString(R.string.light_calm)
                    "2" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text = context.getString(R.string.moderate)
                    "3" -> itemView.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text = context.getString(R.string.strong)
                    else -> {
                        itemView.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text = "-"
                    }
                }
            } else
                itemView.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text = "-"


            // Period codes map to fixed text: "1" shows "1-5 sec", "2" shows "6-10 sec" and "3"
            // shows "10+ sec". Anything else shows "-".
            if (item.p_periodo != null) {
                when (item.p_periodo) {
                    "1" -> itemView.findViewById<TextView>(R.id.text_view_periodo_previsione).text = "1-5 sec"
                    "2" -> itemView.findViewById<TextView>(R.id.text_view_periodo_previsione).text = "6-10 sec"
                    "3" -> itemView.findViewById<TextView>(R.id.text_view_periodo_previsione).text = "10+ sec"
                    else -> {
                        itemView.findViewById<TextView>(R.id.text_view_periodo_previsione).text = "-"
                    }
                }
            } else
                itemView.findViewById<TextView>(R.id.text_view_periodo_previsione).text = "-"

            //controllo se c'è il like e graficamente lo segno
            if (item.flag_like_utente == "1")
                itemView.findViewById<ImageButton>(R.id.image_view_like_previsione).setImageResource(R.drawable.shaka_post_sel)
            else
                itemView.findViewById<ImageButton>(R.id.image_view_like_previsione).setImageResource(R.drawable.shaka_post)

            itemView.findViewById<TextView>(R.id.text_view_numero_like_previsione).text = item.count_like.toString()
            itemView.findViewById<TextView>(R.id.text_view_numero_commenti_previsione).text = item.numero_commenti.toString()



            // A like tap goes through impostaLikePrevisione, which waits for the server's status
            // before toggling.
            itemView.findViewById<ImageButton>(R.id.image_view_like_previsione).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    impostaLikePrevisione(item, itemView)
                }
            })

            // Counter and row taps pass kind 3 for forecasts.
            itemView.findViewById<TextView>(R.id.text_view_numero_like_previsione)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        communityClickListener.apriLike(item, 3)
                    }
                })

            itemView.findViewById<ConstraintLayout>(R.id.relative_layout_riga_previsione)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        communityClickListener.apriCommenti(item, 3)
                    }
                })

            //OnClick sull'utente
            itemView.findViewById<TextView>(R.id.text_view_utente_previsione)
                .setOnClickListener(object : View.OnClickListener {
                    // As on report rows, a school author opens the school screen.
                    override fun onClick(v: View?) {
                        if (item.pubblicacome_id_scuola.isNullOrBlank()) // pubblica come sè stesso
                            communityClickListener.apriProfilo(item.id_utente, null)
                        else
                            communityClickListener.apriScuola(item.pubblicacome_id_scuola) //mostra l'id scuola
                    }
                })

            // Deletion is handed to the listener. This row does no request itself.
            itemView.findViewById<ImageButton>(R.id.image_button_cancella_previsione)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        communityClickListener.cancella(item)
                    }
                })


            // The checks are in reverse order compared with the other rows but give the same
            // result: an id_scuola opens the school, otherwise the spot.
            itemView.findViewById<TextView>(R.id.textView48).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (item.id_scuola.isNullOrBlank())
                        communityClickListener.apriSpot(item.id_spot)
                    else
                        communityClickListener.apriScuola(item.id_scuola)
                }

            })

        }

        /**
         * Same like flow as the other rows, with SETLIKEPREVISIONE and id_previsione.
         */
        private fun impostaLikePrevisione(segnalazione: News, view: View) {
            var likeDiff: String
            likeDiff =
                if (segnalazione.flag_like_utente == "1")
                    "false"
                else
                    "true"


            // The forecast is identified by id_previsione.
            val body: QueryUrl = QueryUrl(TipoUrl.SETLIKEPREVISIONE)
            body.addParam("uid", AppPreferences.uid)
            body.addParam("token", AppPreferences.token)
            body.addParam("id_previsione", segnalazione.id_previsione)
            body.addParam("like", likeDiff, false)

            val client: OkHttpClient = OkHttpClient()
            val rawRequestBody = body.body.toRequestBody()
            val request = Request.Builder().method("POST", rawRequestBody).url(body.urlCompleto).build()
            val call: Call = client.newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    // Only the status code is used, and the body is not read.
                    response.close()
                    if (!response.isSuccessful)
                        return

                    // aggiorno il like sulla UI thread
                    view.post {
                        // The toggle is applied once the server has accepted the request. For
                        // example, "1" with 7 likes becomes "0" with 6.
                        if (segnalazione.flag_like_utente == "1") {
                            segnalazione.flag_like_utente = "0"
                            segnalazione.count_like -= 1
                            view.findViewById<ImageButton>(R.id.image_view_like_previsione).setImageResource(R.drawable.shaka_post)
                        } else {
                            segnalazione.flag_like_utente = "1"
                            segnalazione.count_like += 1
                            view.findViewById<ImageButton>(R.id.image_view_like_previsione).setImageResource(R.drawable.shaka_post_sel)
                        }
                        view.findViewById<TextView>(R.id.text_view_numero_like_previsione).text =
                            segnalazione.count_like.toString()
                    }
                }
            })
        }
    }


}
