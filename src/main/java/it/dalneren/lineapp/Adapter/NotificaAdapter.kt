/*
 * Lists community notifications, each row showing how long ago it was published, a background
 * chosen by its read flag, its HTML text and the sender's avatar cropped to a circle.
 * onCreateViewHolder stores the parent's context, which onBindViewHolder then uses for string
 * resources. A tap on a row passes the notification type, a value picked by that type and the
 * notification id to the CallBackNotifica given at construction.
 */
package it.dalneren.lineapp.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.CallBackNotifica
import it.dalneren.lineapp.Model.NotificaCommunity
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.TempoPubblicazione

class NotificaAdapter(val notificheCommunity: List<NotificaCommunity>, val listenerType: CallBackNotifica): RecyclerView.Adapter<CustomViewHolder>() {

    /**
     * Set in onCreateViewHolder; binding can read it because RecyclerView creates a holder before
     * binding any.
     */
    lateinit var context : Context

    override fun getItemCount(): Int {
        return notificheCommunity.size
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInfater = LayoutInflater.from(parent.context)
        context = parent.context

        val rigaNotifica = layoutInfater.inflate(R.layout.riga_notifica, parent, false)

        // Width matches the parent and height wraps the content, so rows grow with the
        // notification text.
        rigaNotifica.layoutParams = ViewGroup.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        return CustomViewHolder(rigaNotifica)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val tempoPubblicazioneNotifica = TempoPubblicazione.calcola(notificheCommunity[position].datatempo)

        // "a" shows the now string without a count; "m", "h", "d" and "w" prefix the unit with the
        // count. Any other tipo leaves the view's current text as it is.
        when(tempoPubblicazioneNotifica.tipo){
            "a" -> {
                val tempoPubblicazione =holder.view.findViewById<TextView>(R.id.text_view_tempo_notifica)
                tempoPubblicazione.text = context.getString(R.string.now)
            }
            "m" -> {
                val tempoPubblicazione =holder.view.findViewById<TextView>(R.id.text_view_tempo_notifica)
                tempoPubblicazione.text = "${tempoPubblicazioneNotifica.tempo} ${context.getString(R.string._minutes)}"
            }
            "h" -> {
                val tempoPubblicazione =holder.view.findViewById<TextView>(R.id.text_view_tempo_notifica)
                tempoPubblicazione.text = "${tempoPubblicazioneNotifica.tempo} ${context.getString(R.string._hours)}"
            }
            "d" -> {
                val tempoPubblicazione =holder.view.findViewById<TextView>(R.id.text_view_tempo_notifica)
                tempoPubblicazione.text = "${tempoPubblicazioneNotifica.tempo} ${context.getString(R.string._days)}"
            }
            "w" -> {
                val tempoPubblicazione =holder.view.findViewById<TextView>(R.id.text_view_tempo_notifica)
                tempoPubblicazione.text = "${tempoPubblicazioneNotifica.tempo} ${context.getString(R.string._w)}"
            }
        }

        // A flag_letto of "0" gets the cell colour; any other value, empty included, gets the app
        // background colour.
        if(notificheCommunity[position].flag_letto == "0"){
            holder.view.findViewById<ConstraintLayout>(R.id.relative_layout_riga_notifica).setBackgroundResource(R.color.colorCellBackground)
        }else{
            holder.view.findViewById<ConstraintLayout>(R.id.relative_layout_riga_notifica).setBackgroundResource(R.color.colorAppBackground)
        }

        val testoNotifica = notificheCommunity[position].testo_notifica


        // Drops everything before "</style>" but keeps that tag: "<style>x</style><b>Hi</b>"
        // becomes "</style><b>Hi</b>". Without the tag the whole text is kept.
        val testoHtml = testoNotifica.removeRange(0,testoNotifica.indexOf("</style>").coerceAtLeast(0)).toString()

        // From API 24 the legacy mode is named explicitly; the older one-argument call parses the
        // same legacy way.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.N) {
            holder.view.findViewById<TextView>(R.id.text_view_testo_notifica).text = Html.fromHtml(testoHtml, Html.FROM_HTML_MODE_LEGACY)
        }else{
            @Suppress("DEPRECATION")
            holder.view.findViewById<TextView>(R.id.text_view_testo_notifica).text = Html.fromHtml(testoHtml)
        }

        // flag_scuola is checked last, so when both flags are "1" type ends as 2.
        var type = 0
        if(notificheCommunity[position].flag_coach == "1"){
            type = 1
        }
        if(notificheCommunity[position].flag_scuola == "1"){
            type = 2
        }

        // fit() waits for the ImageView to be measured before resizing, and centerCrop then fills
        // that size.
        Picasso.get()
                .load(notificheCommunity[position].immagine_utente)
                .fit()
                .transform(CircleTransform(type, 6F))
                .centerCrop()
                .into(holder.view.findViewById<ImageView>(R.id.image_view_avatar_notifica))

        holder.view.findViewById<ConstraintLayout>(R.id.relative_layout_riga_notifica).setOnClickListener {


            // The value depends on tipo_notifica: post and comment codes pass id_post, 5, 8 and 9
            // pass id_utente, and the spot codes pass id_spot. Code 28 joins title and text with
            // "^", e.g. "Title^Text"; 29 passes "0", and any unlisted code an empty string.
            val elementoSelezionato = when(notificheCommunity[position].tipo_notifica){
                1,4,10,15,18 -> notificheCommunity[position].id_post /*post*/
                5 -> notificheCommunity[position].id_utente /*happy*/
                6,13,16,19 -> notificheCommunity[position].id_post /*commento*/
                7,14,17,20 -> notificheCommunity[position].id_post /*commento happy*/
                8,9 -> notificheCommunity[position].id_utente /*utente*/
                11,21,23,24,25,26,27 -> notificheCommunity[position].id_spot /*spot concreto*/
                28 -> notificheCommunity[position].titolo_comunicazione + "^" + notificheCommunity[position].testo_comunicazione /*comunicazione*/
                29 -> "0" /*free*/
                else -> ""
            }

            // The listener gets the raw type as well, so it can tell how to read the selected
            // value.
            listenerType.onNotificaReceived(notificheCommunity[position].tipo_notifica, elementoSelezionato, notificheCommunity[position].id_notifica)
        }
    }
}
