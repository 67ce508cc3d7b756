/*
 * Feeds the community board list, where each Bacheca becomes either an advertisement row, when
 * tipo_post is "ads", or a full post row. getItemViewType picks the row kind, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder casts the holder back and calls
 * its bind. The adapter keeps postBacheca as its backing list, and updateData replaces it through
 * a DiffUtil pass so that only changed rows are redrawn. Post rows send taps to the
 * BachecaClickListener and toggle likes themselves with an OkHttp request, whose result is applied
 * on the main thread.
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
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.BachecaClickListener
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.DownloadImage
import it.dalneren.lineapp.UtilityClass.EsitoCalcolo
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TempoPubblicazione
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

private const val TIPO_NEWS_POST: Int = 0
private const val TIPO_NEWS_SEGNALAZIONE:Int = 1
private const val TIPO_NEWS_ADS:Int = 2
private const val TIPO_PREVISIONE:Int = 3

class BachecaAdapter(var postBacheca: ArrayList<Bacheca>,val bachecaClickListener: BachecaClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the row kinds returned by getItemViewType. onCreateViewHolder gives the ads layout
     * to any viewType other than TYPE_POST.
     */
    companion object {
        private const val TYPE_POST = 0
        private const val TYPE_ADS = 2
    }

    /**
     * Replaces the backing list in place without any notify call, so the RecyclerView is not told
     * of the change and the caller has to refresh it.
     */
    fun setOldList(listaPost:ArrayList<Bacheca>){
        postBacheca.clear()
        postBacheca.addAll(listaPost)
    }

    /**
     * The order matters because BachecaDiffCallback holds postBacheca itself as its old list. The
     * diff must be computed before clear(); otherwise the old size would read 0 and every row
     * would be reported as inserted. listaPost must not be the same object as postBacheca, for
     * example the list from getData, because clear() would empty it before addAll.
     */
    fun updateData(listaPost:ArrayList<Bacheca>){
        val result= DiffUtil.calculateDiff(BachecaDiffCallback(postBacheca, listaPost))
        postBacheca.clear()
        postBacheca.addAll(listaPost)
        result.dispatchUpdatesTo(this)
    }

    /**
     * Returns the live element, so changes made to it show at that row's next bind.
     */
    fun item(position: Int):Bacheca{
        return postBacheca[position]
    }

    /**
     * Returns the backing list itself rather than a copy, so a caller's edits change what the
     * adapter shows.
     */
    public fun getData():ArrayList<Bacheca>{
        return  postBacheca;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if(viewType!=TYPE_POST) {
                var itemView = LayoutInflater.from(parent.context).inflate(R.layout.riga_ads_spot, parent, false)
                return AdsViewHolder(itemView, bachecaClickListener)
            }
            else {
                var itemView = LayoutInflater.from(parent.context).inflate(R.layout.riga_bacheca_spot, parent, false)
                return PostViewHolder(itemView,bachecaClickListener,parent.context)
            }
    }

    override fun getItemCount(): Int {
        return postBacheca.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(getItemViewType(position)!=TYPE_ADS) {
           (holder as PostViewHolder).bind(postBacheca[position])
        }else
        (holder as AdsViewHolder).bind(postBacheca[position])
    }

    /**
     * Only the exact value "ads" selects the ads row. Image, video and every other tipo_post use
     * the post row.
     */
    override fun getItemViewType(position: Int): Int {
        if(postBacheca[position].tipo_post=="ads")
         return  TYPE_ADS
        else
            return TYPE_POST
    }


    /**
     * Keeps the Context for localized strings. Bind first hides the destination text and shows the
     * category label again, because a recycled row may still carry another post's state.
     */
    class PostViewHolder(itemView: View, val bachecaClickListener: BachecaClickListener, var context:Context): RecyclerView.ViewHolder(itemView){
        fun bind(item: Bacheca) {
            itemView.findViewById<TextView>(R.id.textview_destinazione_post).visibility=View.GONE
            itemView.findViewById<ImageView>(R.id.vetrina_post_label).visibility = View.VISIBLE
             // surfcamp, offerta and evento each set their own label image, while normale and the
             // empty string hide the label.
             when(item.categoria_post) {
                  "surfcamp" -> {
                      itemView.findViewById<ImageView>(R.id.vetrina_post_label).setImageResource(R.drawable.surfcamp_label)
                  }
                "offerta"    -> {
                      itemView.findViewById<ImageView>(R.id.vetrina_post_label).setImageResource(R.drawable.offerte_label)
                  }
                 "evento"   -> {
                     itemView.findViewById<ImageView>(R.id.vetrina_post_label).setImageResource(R.drawable.eventi_label)
                 }
                 "normale", "" -> itemView.findViewById<ImageView>(R.id.vetrina_post_label).visibility = View.GONE
              }
            // The operations button is visible only when the post's owner id equals the signed-in
            // uid from AppPreferences.
            if(item.id_utente_owner!=AppPreferences.uid){
                itemView.findViewById<ImageButton>(R.id.image_button_operazioni_post).visibility= View.GONE
            }else
            itemView.findViewById<ImageButton>(R.id.image_button_operazioni_post).visibility= View.VISIBLE

            var localPath: String? = null

            // A null, blank or "0" school id means the post is shown as its author's: name, surf
            // level, user image, and a medal where tipo_ambassador 0, 1 and 2 pick bronze, silver
            // and gold. Any other id shows the school name and logo and hides the medal and the
            // level.
            if(item.pubblicacome_id_scuola.isNullOrBlank() || item.pubblicacome_id_scuola=="0"){
                itemView.findViewById<TextView>(R.id.text_view_utente_bacheca_spot).text = item.nome_utente
                itemView.findViewById<TextView>(R.id.text_view_livello_surf_bacheca_spot).text = "・Surf Lv "+item.livello_surf+"・"
                localPath=item.immagine_utente
                when(item.tipo_ambassador)
                {
                    0->itemView.findViewById<ImageView>(R.id.image_view_medaglia_bacheca_spot).setImageResource(R.drawable.bronze)
                    1->itemView.findViewById<ImageView>(R.id.image_view_medaglia_bacheca_spot).setImageResource(R.drawable.silver)
                    2->itemView.findViewById<ImageView>(R.id.image_view_medaglia_bacheca_spot).setImageResource(R.drawable.gold)
                }
            }else{
                itemView.findViewById<ImageView>(R.id.image_view_medaglia_bacheca_spot).visibility=View.GONE
                itemView.findViewById<TextView>(R.id.text_view_livello_surf_bacheca_spot).visibility=View.GONE
                itemView.findViewById<TextView>(R.id.text_view_utente_bacheca_spot).text = item.nome_scuola
                localPath=item.logo_scuola
            }
            if(item.testo.length>0){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                itemView.findViewById<TextView>(R.id.text_view_testo_bacheca_spot).text = Html.fromHtml(item.testo,Html.FROM_HTML_MODE_LEGACY)
            else
                itemView.findViewById<TextView>(R.id.text_view_testo_bacheca_spot).text = Html.fromHtml(item.testo)
            }else {
                // no text: collapse the text view
                itemView.findViewById<TextView>(R.id.text_view_testo_bacheca_spot).text = ""
                // Layout param heights are in pixels, so a post with empty text keeps a 10-pixel
                // strip where the text would be.
                var params=itemView.findViewById<TextView>(R.id.text_view_testo_bacheca_spot).layoutParams as ConstraintLayout.LayoutParams
                params.height=10
                itemView.findViewById<TextView>(R.id.text_view_testo_bacheca_spot).layoutParams=params
            }

            // Same age label as the activity rows: a shows the now string, and d, h, m and w print
            // the count and the localized unit. For example, tempo 2 with tipo d shows 2 and the
            // days string.
            var tempo: EsitoCalcolo = TempoPubblicazione.calcola(item.datatempo)
            when(tempo.tipo){
                "a" -> itemView.findViewById<TextView>(R.id.text_view_tempo_bacheca_spot).text=context.getString(R.string.now)
                "d" -> itemView.findViewById<TextView>(R.id.text_view_tempo_bacheca_spot).text=tempo.tempo.toString()+" "+context.getString(R.string._days)
                "h" -> itemView.findViewById<TextView>(R.id.text_view_tempo_bacheca_spot).text=tempo.tempo.toString()+" "+context.getString(R.string._hours)
                "m" -> itemView.findViewById<TextView>(R.id.text_view_tempo_bacheca_spot).text=tempo.tempo.toString()+" "+context.getString(R.string._minutes)
                "w" -> itemView.findViewById<TextView>(R.id.text_view_tempo_bacheca_spot).text=tempo.tempo.toString()+" "+context.getString(R.string._w)
            }

            // A flag of 1 means the current user has already liked the post, shown with the
            // selected shaka icon.
            if(item.flag_like_utente==1){
                itemView.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post_sel)
            }else{
                itemView.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post)
            }

            // This value goes to CircleTransform: 0 by default and 1 for a coach. Publishing as a
            // school sets 2, which overrides the coach value because it is checked second.
            var tipo_coach:Int=0

            if (item.flag_coach){
                tipo_coach=1
            }
            if(item.pubblicacome_id_scuola!="0" && item.pubblicacome_id_scuola!=null){
                tipo_coach=2
            }

            // A path containing small_icon_avatar.png gets 2 instead of 10 as the second
            // CircleTransform argument. A null path gives null from the safe call, so it keeps 10.
            var bordo: Float=10f
            if(localPath?.contains("small_icon_avatar.png") == true){
                bordo=2f
            }

            Picasso.get().load(localPath).transform(CircleTransform(tipo_coach,bordo)).into(itemView.findViewById<ImageView>(R.id.image_view_avatar_bacheca_spot))

            itemView.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).text=item.count_like.toString()
            itemView.findViewById<TextView>(R.id.text_view_numero_commenti_bacheca_spot).text=item.numero_commenti.toString()


            /*riga immagine */
            var thumbPath=""
            // Image posts take thumb with !!, so a null thumb on an image post throws here. Video
            // posts take thumb_video and show the play icon only when a video URL is present.
            // Every other post type leaves thumbPath empty, and no download starts.
            if(item.tipo_post=="immagine")
                thumbPath=item.thumb!!
            /*riga video*/
            if(item.tipo_post=="video")
            {
                thumbPath=item.thumb_video
                if(!item.video.isNullOrBlank())
                itemView.findViewById<ImageView>(R.id.image_view_icona_play_bacheca).visibility=View.VISIBLE
            }else{
                itemView.findViewById<ImageView>(R.id.image_view_icona_play_bacheca).visibility=View.GONE
            }
            if(thumbPath!=""){
                DownloadImage(itemView.findViewById<ImageView>(R.id.image_view_immagine_bacheca),itemView.findViewById(R.id.progress_bar_riga_post)).execute(thumbPath)
            }

            itemView.findViewById<ConstraintLayout>(R.id.relative_layout_immagine_riga_bacheca).visibility=View.VISIBLE
            // qty_files drives the media block. 0 hides the whole container; 1 keeps the container
            // but hides the grey overlay, image, counter and progress bar. 2 or more show the
            // overlay with the number of extra files, so 3 files show 2.
            if(item.qty_files<2){
                if(item.qty_files==0)
                    itemView.findViewById<ConstraintLayout>(R.id.relative_layout_immagine_riga_bacheca).visibility= View.GONE
                itemView.findViewById<View>(R.id.view_grigio_riga_bacheca).visibility= View.GONE
                itemView.findViewById<ImageView>(R.id.image_view_immagine_bacheca).visibility= View.GONE
                itemView.findViewById<TextView>(R.id.text_view_numero_immagini_riga_bacheca).visibility= View.GONE
                itemView.findViewById<ImageView>(R.id.image_view_icona_numero_immagini_riga_bacheca).visibility= View.GONE
                itemView.findViewById<ProgressBar>(R.id.progress_bar_riga_post).visibility= View.GONE
            }else
            {
                itemView.findViewById<ImageView>(R.id.image_view_icona_numero_immagini_riga_bacheca).visibility= View.VISIBLE
                itemView.findViewById<TextView>(R.id.text_view_numero_immagini_riga_bacheca).visibility= View.VISIBLE
                itemView.findViewById<View>(R.id.view_grigio_riga_bacheca).visibility= View.VISIBLE
                itemView.findViewById<TextView>(R.id.text_view_numero_immagini_riga_bacheca).text=(item.qty_files-1).toString()
            }

            // Each listener captures the item bound now. The like button toggles through
            // impostaLike, and the other listeners delegate to bachecaClickListener.
            itemView.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setOnClickListener{
                impostaLike(item, itemView)
            }

            itemView.findViewById<ImageView>(R.id.image_view_immagine_bacheca).setOnClickListener{
                bachecaClickListener.apriImmagine(item)
            }

            itemView.findViewById<ConstraintLayout>(R.id.constraint_layout_riga_bacheca).setOnClickListener{
                bachecaClickListener.apriCommenti(item)
            }

            itemView.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).setOnClickListener{
                bachecaClickListener.apriLike(item)
            }

            itemView.findViewById<ImageButton>(R.id.image_button_operazioni_post).setOnClickListener{
                bachecaClickListener.apriPopup(item)
            }

            // Opens the author's profile when the school id is null or blank, and otherwise the
            // profile of the school with that id.
            itemView.findViewById<TextView>(R.id.text_view_utente_bacheca_spot).setOnClickListener{
                if(item.pubblicacome_id_scuola.isNullOrBlank()) {
                    bachecaClickListener.apriProfilo(item.id_utente_owner, null)
                }else
                {
                    bachecaClickListener.apriProfilo(null, item.pubblicacome_id_scuola)
                }
            }

        }

        /**
         * Asks for the opposite of the current state: a flag of 1 sends "false" and any other
         * value sends "true". The POST runs asynchronously on OkHttp's threads, so the local flag
         * and counter change only after the server answers.
         */
        private fun impostaLike(bacheca: Bacheca, view:View){
            var mettilike=""
            if(bacheca.flag_like_utente==1)
            mettilike="false" else
                mettilike="true"
                var param=QueryUrl(TipoUrl.SETLIKEPOSTBACHECA)
                param.addParam("uid", AppPreferences.uid)
                param.addParam("token", AppPreferences.token)
                param.addParam("id_post",bacheca.id)
                param.addParam("like",mettilike,false)
                var client= OkHttpClient()
                var req =Request.Builder().method("POST", param.body.toRequestBody()).url(param.urlCompleto).build();
                client.newCall(req).enqueue(object : Callback {
                    override fun onResponse(call: Call, res: Response) {
                        lateinit var dati: Dati
                        val body = res.body?.string()
                        val gson = GsonBuilder().create()
                        dati = gson.fromJson(body, Dati::class.java)
                        // Views may only be touched on the main thread, so the result is posted to
                        // the main Looper. Only esito "1" applies the change: the flag flips
                        // between 0 and 1 and the count string moves by one, so flag 0 with count
                        // "4" becomes flag 1 with "5".
                        Handler(Looper.getMainLooper()).post(java.lang.Runnable {
                            if(dati.esito=="1") {
                                bacheca.flag_like_utente = 1 - bacheca.flag_like_utente
                                if (bacheca.flag_like_utente == 1) {
                                    view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post_sel)
                                    bacheca.count_like=(bacheca.count_like.toInt() + 1).toString()
                                } else {
                                    view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post)
                                    bacheca.count_like=(bacheca.count_like.toInt() - 1).toString()
                                }
                                view.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).text =bacheca.count_like
                           }
                        })
                    }

                    // A network failure only prints a message, and the flag, counter and icon stay
                    // as they were.
                    override fun onFailure(call: Call, e: IOException) {
                        println("Errore nell'esecuzione della richiesta")
                    }
                })
        }
    }

    /**
     * Ads rows show only the thumbnail, loaded by DownloadImage together with its progress bar. A
     * tap forwards the item's link to apriLink.
     */
    class AdsViewHolder(var itemView:View, var bachecaClickListener:BachecaClickListener): RecyclerView.ViewHolder(itemView) {
        fun bind(item: Bacheca){
            DownloadImage(itemView.findViewById<ImageView>(R.id.image_view_ads_community),itemView.findViewById(R.id.progress_bar_riga_ads)).execute(item.thumb)
            itemView.findViewById<ImageView>(R.id.image_view_ads_community).setOnClickListener{
                bachecaClickListener.apriLink(item.link)
            }
        }
    }
}
