/*
 * Binds a mutable list of Commento objects to RecyclerView rows, using the gallery row layout or
 * the plain one depending on dark. onCreateViewHolder saves the parent Context, and
 * onBindViewHolder needs it for its strings, so binding relies on a holder having been created
 * first. Each row gets the comment text, a relative time, the author name and a circular avatar,
 * and the edit button shows only on the user's own comments. update and aggiornaCommenti replace
 * the whole list and let DiffUtil report which rows changed.
 */
package it.dalneren.lineapp.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.CommentoClickListener
import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.Model.Commento
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.DiffCommentiCallback
import it.dalneren.lineapp.UtilityClass.TempoPubblicazione

class CommentoAdapter(val commenti: MutableList<Commento>,val commentoClickListener: CommentoClickListener,val dark:Boolean):RecyclerView.Adapter<CustomViewHolder>(){

    /**
     * The gallery's form: the comments of a loaded Commenti, shown with the gallery row layout.
     */
    constructor(commenti: Commenti, commentoClickListener: CommentoClickListener) : this(commenti.commenti, commentoClickListener, true)

    /**
     * Reading it before any holder has been created throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent:ViewGroup,viewType:Int):CustomViewHolder{
        val layoutInflater = LayoutInflater.from(parent.context)
        var viewRiga:View
        if(dark)
            viewRiga = layoutInflater.inflate(R.layout.riga_commento_gallery,parent,false)
        else
            viewRiga = layoutInflater.inflate(R.layout.riga_commento,parent,false)

        context = parent.context

        return CustomViewHolder(viewRiga)
    }

    override fun getItemCount():Int{
        return commenti.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

        val testo_commento = holder.view.findViewById<TextView>(R.id.text_view_testo_commento)
        testo_commento.text = commenti[position].testo

        // calcola yields a unit code tipo and an amount tempo. For example, tipo "h" with tempo 3
        // shows "3 " plus the _hours string, and tipo "a" shows only the now string. Any other
        // tipo sets no text.
        val tempo_commento = TempoPubblicazione.calcola(commenti[position].datatempo)

        when(tempo_commento.tipo){
            "w"-> holder.view.findViewById<TextView>(R.id.text_view_tempo_commento).text = tempo_commento.tempo.toString()+" "+context.getString(R.string._w)
            "m"-> holder.view.findViewById<TextView>(R.id.text_view_tempo_commento).text = tempo_commento.tempo.toString()+" "+context.getString(R.string._minutes)
            "h"-> holder.view.findViewById<TextView>(R.id.text_view_tempo_commento).text = tempo_commento.tempo.toString()+" "+context.getString(R.string._hours)
            "d"-> holder.view.findViewById<TextView>(R.id.text_view_tempo_commento).text = tempo_commento.tempo.toString()+" "+context.getString(R.string._days)
            "a" -> holder.view.findViewById<TextView>(R.id.text_view_tempo_commento).text = context.getString(R.string.now)
        }
        // The visibility is set both ways because a recycled row may still show the button from
        // another comment.
        if(commenti[position].id_utente_owner == AppPreferences.uid)
            holder.view.findViewById<ImageButton>(R.id.image_view_modifica_commento).visibility = View.VISIBLE
        else
            holder.view.findViewById<ImageButton>(R.id.image_view_modifica_commento).visibility = View.GONE


        val nominativo_utente:String
        var immagine_avatar_utente:String
        // This is the first CircleTransform argument: 2 when the comment was posted as a school, 1
        // for a coach (flag_coach other than "0"), otherwise 0.
        var isSchoolProfile = 0
        var size_border = 10f

        // A school id that is neither null nor "0" makes the school's logo and name replace the
        // user's. A missing logo or name becomes an empty string, and an empty avatar URL starts
        // no Picasso load.
        if(commenti[position].pubblicacome_id_scuola !== null && commenti[position].pubblicacome_id_scuola != "0") {
            immagine_avatar_utente = if (commenti[position].logo_scuola != null) commenti[position].logo_scuola!! else ""
            nominativo_utente = if (commenti[position].nome_scuola != null) commenti[position].nome_scuola!! else ""
            isSchoolProfile = 2
        }else{
            if(commenti[position].flag_coach != "0")
            isSchoolProfile = 1

            immagine_avatar_utente = commenti[position].immagine_utente
            nominativo_utente = commenti[position].nominativo_utente
        }

        // An avatar URL containing this file name gets a 2f border instead of 10f.
        if (immagine_avatar_utente.contains("small_icon_avatar.png")) {
            size_border = 2f
        }

        val avatar = holder.view.findViewById<ImageView>(R.id.image_view_avatar_commento)

        if(immagine_avatar_utente != "") {
            Picasso.get().load(immagine_avatar_utente)
                .transform(CircleTransform(isSchoolProfile, size_border)).into(avatar)
        }

        holder.view.findViewById<TextView>(R.id.text_view_nome_utente_commento).text = nominativo_utente

        holder.view.findViewById<ImageButton>(R.id.image_view_modifica_commento).setOnClickListener {
            commentoClickListener.apriPopUp(commenti[position]);
        }
    }

    public fun update(nuoviCommenti : List<Commento>){
        // The diff runs while commenti still holds the old items. The list is replaced before
        // dispatchUpdatesTo, so getItemCount already gives the new size when the notifications
        // arrive. Because clear comes before addAll, the argument must not be the commenti list
        // itself.
        val result = DiffUtil.calculateDiff(DiffCommentiCallback(this.commenti, nuoviCommenti))
        commenti.clear()
        commenti.addAll(nuoviCommenti)
        result.dispatchUpdatesTo(this)

    }

    /**
     * Shows the comments of a server answer (a Commenti JSON, e.g. the one a new comment gets back).
     * An answer without a comment list leaves the shown list as it is.
     */
    fun aggiornaCommenti(json: String) {
        // Gson returns null for an empty string, and text that is not valid JSON throws here.
        val risposta: Commenti? = GsonBuilder().create().fromJson(json, Commenti::class.java)
        val nuoviCommenti: List<Commento>? = risposta?.commenti
        // The copy keeps the parsed list separate from the adapter's own list, which update clears
        // and refills.
        if (nuoviCommenti != null) update(ArrayList(nuoviCommenti))
    }

}
