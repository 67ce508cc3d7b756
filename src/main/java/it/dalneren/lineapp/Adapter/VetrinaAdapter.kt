/*
 * Binds a list of Vetrina posts into rows inflated from riga_vetrina_post and handles taps on
 * those rows. For each row, onBindViewHolder picks the author shown (the school or the user), the
 * category label, the texts, the counters, the elapsed time, the thumbnail and the like icon. Each
 * tap turns the row's Vetrina into a Bacheca through convertiBacheca and passes it to
 * BachecaClickListener, except the profile taps, which pass only id_spot. A tap on the like button
 * goes through impostaLike, which sends a POST with OkHttp and updates the row on the main thread
 * once the server confirms. The context stored by onCreateViewHolder is read by onBindViewHolder,
 * and both convertiBacheca and impostaLike change the Vetrina items held in elementiVetrina.
 */
package it.dalneren.lineapp.Adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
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

import it.dalneren.lineapp.Interfacce.BachecaClickListener
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.Model.Vetrina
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

/**classe vetrinaadapter (adapter con la quale vengono visualizzati i post della vetrina)
 *
 * @property elementiVetrina List
 */
class VetrinaAdapter( var elementiVetrina: List<Vetrina>,val bachecaClickListener: BachecaClickListener) : RecyclerView.Adapter<CustomViewHolder>() {

    /**
     * Set in onCreateViewHolder, which RecyclerView calls to create a holder before that holder is
     * ever bound; onBindViewHolder reads it only to get the localized time units.
     */
    lateinit var context:Context



    ////3 metodi da implementare per creare l'adapter
    //numero di elementi della lista
    override fun getItemCount(): Int {
        return elementiVetrina.size
    }


    //gestisce la visualizzazione dei dati nella riga
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

        // Both values come from one source: the school fields when pubblicacome_id_scuola is set,
        // otherwise the user fields, so a school post never shows the user's picture.
        val logo : String?
        val nome: String?
        ///se il post è associato a una scuola viene mostrato il nome della scuola e il suo logo
        if(elementiVetrina[position].pubblicacome_id_scuola!=null) {
            logo = elementiVetrina[position].logo_scuola
            nome = elementiVetrina[position].nome_scuola
        }
            /// se no il nome dell'utente e la sua foto
        else{
            logo = elementiVetrina[position].immagine_utente
            nome = elementiVetrina[position].nome_utente
        }
        // an empty path loads nothing (Picasso refuses it) and clears what a recycled row showed
        Picasso.get().load(logo?.ifEmpty { null }).transform(CircleTransform(2, 10F)).into(holder.view.findViewById<ImageView>(R.id.image_view_avatar_vetrina_post))
        /// a seconda della categoria del post nell'intestazione vengono visualizzate le label di EVENTI, OFFERTE e SURFCAMP
        when(elementiVetrina[position].categoria_post){
            "evento"->{
                holder.view.findViewById<ImageView>(R.id.vetrina_post_label).setImageResource(R.drawable.eventi_label)
            }
            "offerta"->{
                holder.view.findViewById<ImageView>(R.id.vetrina_post_label).setImageResource(R.drawable.offerte_label)
            }
            "surfcamp"->{
                holder.view.findViewById<ImageView>(R.id.vetrina_post_label).setImageResource(R.drawable.surfcamp_label)
            }
        }
        // The name view also opens the profile further down, so the same text acts as both label
        // and link.
        holder.view.findViewById<TextView>(R.id.text_view_scuola_vetrina_post).setText(nome)


        ///vengono quindi impostati il testo, il numero di like e di commenti
        holder.view.findViewById<TextView>(R.id.text_view_testo_vetrina_post).setText(elementiVetrina[position].testo)
        // The counters are shown exactly as the post holds them; impostaLike later writes the
        // updated like count back into this same view.
        holder.view.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).setText(elementiVetrina[position].count_like)
        holder.view.findViewById<TextView>(R.id.text_view_numero_commenti_bacheca_spot).setText(elementiVetrina[position].numero_commenti)
        ///se nel post è presente una o nessuna immagine non viene visualizzato il numero delle immagini ma solo una e singola immagine
        if (elementiVetrina[position].qty_files <=1) {
            holder.view.findViewById<ImageView>(R.id.image_view_icona_numero_immagini_riga_bacheca).visibility = View.GONE
            holder.view.findViewById<TextView>(R.id.text_view_numero_immagini_riga_bacheca).visibility = View.GONE
        } else {
            holder.view.findViewById<ImageView>(R.id.image_view_icona_numero_immagini_riga_bacheca).visibility = View.VISIBLE
            holder.view.findViewById<TextView>(R.id.text_view_numero_immagini_riga_bacheca).visibility = View.VISIBLE
        }

        ///calcolo e impostazione del tempo dalla pubblicazione
        val calcolo = TempoPubblicazione.calcola(elementiVetrina[position].datatempo)
        // TempoPubblicazione gives a unit code and an amount; for example tipo "h" with tempo 3
        // yields "3 " followed by the hours string, while "a" shows only the "now" string with no
        // number.
        when (calcolo.tipo) {
            "h"->{
                holder.view.findViewById<TextView>(R.id.text_view_tempo_vetrina_post).setText(calcolo.tempo.toString() + " "+context.getString(R.string._hours))
            }
            "m"->{
                holder.view.findViewById<TextView>(R.id.text_view_tempo_vetrina_post).setText(calcolo.tempo.toString() + " "+context.getString(R.string._minutes))
            }
            "a"->{
                holder.view.findViewById<TextView>(R.id.text_view_tempo_vetrina_post).setText(context.getString(R.string.now))
            }
            "d"->{
                holder.view.findViewById<TextView>(R.id.text_view_tempo_vetrina_post).setText(calcolo.tempo.toString() + " "+context.getString(R.string._days))
            }
            "w"->{
                holder.view.findViewById<TextView>(R.id.text_view_tempo_vetrina_post).setText(calcolo.tempo.toString() + " "+context.getString(R.string._w))
            }
        }

        ///a seconda del tipo di post si sceglie l'immagine o il video da visualizzare nella vetrina
        var thumb_to_show = elementiVetrina[position].thumb
        // A non-empty thumb_video replaces the image thumbnail and shows the play icon; a null or
        // empty one keeps thumb and hides the icon.
        if(elementiVetrina[position].thumb_video != "" && elementiVetrina[position].thumb_video !=null){
            thumb_to_show = elementiVetrina[position].thumb_video
            holder.view.findViewById<ImageView>(R.id.image_view_icona_play_bacheca_vetrina).visibility=View.VISIBLE
        }else{
            holder.view.findViewById<ImageView>(R.id.image_view_icona_play_bacheca_vetrina).visibility=View.GONE
        }
        ///viene impostata la like a seconda che sia stata cliccata o meno
        if (elementiVetrina[position].flag_like_utente == "1") {
            holder.view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post_sel)
        } else {
            holder.view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post)
        }
        ///a seconda del tipo di post se è una foto o un video si imposta la thumb
        if (elementiVetrina[position].tipo_post != "testo") {
            // Only photo and video posts start a download into the row image with its progress
            // bar; text posts skip it.
            DownloadImage(holder.view.findViewById<ImageView>(R.id.image_view_immagine_bacheca), holder.view.findViewById<ProgressBar>(R.id.progress_bar_riga_post_vetrina)).execute(thumb_to_show)
            if (elementiVetrina[position].qty_files > 1) {
                holder.view.findViewById<TextView>(R.id.text_view_numero_immagini_riga_bacheca).setText(elementiVetrina[position].qty_files.toString())
            } else {
                holder.view.findViewById<ImageView>(R.id.image_view_icona_numero_immagini_riga_bacheca).visibility = View.GONE
                holder.view.findViewById<TextView>(R.id.text_view_numero_immagini_riga_bacheca).visibility = View.GONE
            }
        }


        ///gestione della like sul post
        holder.view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setOnClickListener(object : View.OnClickListener {
            // Every listener reads elementiVetrina at the position given to this bind, and a new
            // listener replaces the old one each time the row is bound.
            override fun onClick(p0: View?) {
                ///impostazione like
                impostaLike(convertiBacheca(elementiVetrina[position]), holder.view, elementiVetrina[position])
            }
        })

        ///si visualizza l'immagine
        holder.view.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.relative_layout_immagine_riga_bacheca).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                ///apertura immagine
                bachecaClickListener.apriImmagine(convertiBacheca(elementiVetrina[position]))
            }
        })

        holder.view.findViewById<ConstraintLayout>(R.id.constraint_layout_riga_bacheca).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                ///apertura commenti
                bachecaClickListener.apriCommenti(convertiBacheca(elementiVetrina[position]))
            }
        })

        ///si visualizzano gli utenti che hanno messo il like
        holder.view.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                ///apertura utenti like
                bachecaClickListener.apriLike(convertiBacheca(elementiVetrina[position]))
            }
        })

        holder.view.findViewById<TextView>(R.id.text_view_scuola_vetrina_post).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                ///apertura profilo
                bachecaClickListener.apriProfilo(null,elementiVetrina[position].id_spot)
            }
        })

        holder.view.findViewById<ImageView>(R.id.image_view_avatar_vetrina_post).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                ///apertura profilo
                bachecaClickListener.apriProfilo(null,elementiVetrina[position].id_spot)
            }
        })

    }


    // metodo per creare la riga
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.riga_vetrina_post, parent, false)
        this.context = parent.context
        return CustomViewHolder(view)
    }

    /**
     * Builds the Bacheca that the listener methods expect from a Vetrina, and also rewrites some
     * fields of the item itself, so those changes stay in elementiVetrina after the call.
     */
    private fun convertiBacheca(item: Vetrina):Bacheca{
        var pubblicacome_id_scuola :String = ""
        var nome_scuola:String = ""
        var logo_scuola:String = ""
        var post_scuola = false
        // The school fields are copied only for posts published as a school; otherwise they stay
        // empty strings and post_scuola stays false.
        if(item.pubblicacome_id_scuola!=null) {
            pubblicacome_id_scuola = item.pubblicacome_id_scuola
            nome_scuola = item.nome_scuola
            logo_scuola = item.logo_scuola
            post_scuola=true

        }

        // Text posts have their video fields cleared, and video posts have thumb_ratio cleared, so
        // fields that do not apply to the post type are empty.
        if(item.tipo_post=="testo"){
            item.video=""
            item.thumb_video=""
            item.thumb_video_ratio=""
        }
        if(item.tipo_post == "video"){
            item.thumb_ratio=""
        }

        // A null thumb_ratio becomes "" before it is passed on, since the Bacheca is built from
        // item.thumb_ratio in two places.
        if(item.thumb_ratio==null){
            item.thumb_ratio=""
        }
        // flag_like_utente is turned into a number here; for a value such as "1" this gives 1, and
        // a string that is not a number makes toInt throw NumberFormatException.
        return Bacheca(item.id,item.datatempo, item.fuso_orario, item.id_utente_owner, item.id_activity, item.testo, ArrayList(), item.thumb_ratio,item.video, item.thumb, item.thumb_ratio, item.thumb_video, item.thumb_video_ratio,  item.count_like.toString() , item.nome_utente, pubblicacome_id_scuola, item.immagine_utente, item.nominativo_utente, item.livello_surf, item.flag_coach, post_scuola, nome_scuola, logo_scuola, item.numero_commenti.toInt(), item.flag_like_utente.toInt(), item.categoria_post, 0, item.tipo_post, item.qty_files, "")
    }
    private fun impostaLike(bacheca: Bacheca, view: View, item: Vetrina) {
        // The value sent is the opposite of the current state: a post with flag 1 sends "false" to
        // remove the like, and one with flag 0 sends "true".
        val setLike: String = if(bacheca.flag_like_utente==1)
            "false"
        else
            "true"


        // The query carries the user's uid and token from AppPreferences together with the post id
        // and the requested like state.
        val urlAttivita: QueryUrl = QueryUrl(TipoUrl.SETLIKEPOSTBACHECA)
        urlAttivita.addParam("uid", AppPreferences.uid)
        urlAttivita.addParam("token", AppPreferences.token)
        urlAttivita.addParam("id_post", bacheca.id)
        urlAttivita.addParam("like", setLike, false)


        val client = OkHttpClient()
        // The body built by QueryUrl is sent with no media type.
        val body: RequestBody = urlAttivita.body.toRequestBody(null)
        val request = Request.Builder()
            .method("POST",body)
            .url(urlAttivita.urlCompleto)
            .build()


        ///esecuzione richiesta
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body is read once; a missing body gives null, which Gson turns into a null
                // result.
                val corpoRisposta = response.body?.string()
                val gson = GsonBuilder().create()
                // Malformed JSON is caught and becomes null, so a bad answer is treated the same
                // as a refusal.
                val esitoCalcolo = try {
                    gson.fromJson(corpoRisposta, Dati::class.java)
                } catch (e: Exception) {
                    null
                }

                // The row views may only be changed on the main thread, so the update is posted to
                // the main looper.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // The icon and counter change only when the server answers with esito "1".
                        // Any other outcome, or an answer that does not parse, leaves the row as it was.
                        if(esitoCalcolo?.esito=="1") {
                            // Subtracting from 1 toggles between 0 and 1; for example flag 0 with
                            // count "4" becomes flag 1 with count "5", and flag 1 with count "5"
                            // goes back to 0 and "4".
                            bacheca.flag_like_utente = 1-bacheca.flag_like_utente
                            if(bacheca.flag_like_utente==1) {
                                view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post_sel)
                                bacheca.count_like = (bacheca.count_like.toInt()+1).toString()
                            }
                            else {
                                view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post)
                                bacheca.count_like = (bacheca.count_like.toInt()-1).toString()
                            }
                            view.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).setText(bacheca.count_like)
                            // the row's own post keeps the new state, so the next tap sends the opposite
                            item.flag_like_utente = bacheca.flag_like_utente.toString()
                            item.count_like = bacheca.count_like
                        }

                    }
                })

            }

            // A network failure only prints a message, so the icon and counter keep their previous
            // values and the user can tap again.
            override fun onFailure(call: Call, e: IOException) {
                println("Errore nell'esecuzione della richiesta")
            }

        })

    }

}
