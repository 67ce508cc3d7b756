/*
 * Shows a list of Attivita entries as riga_attivita rows in a RecyclerView. Binding turns each
 * entry's datatempo into an age label through TempoPubblicazione.calcola, renders its HTML testo,
 * and loads the avatar with Picasso through a CircleTransform. The Context saved in
 * onCreateViewHolder supplies the localized unit strings, and a tap on a row hands that entry to
 * the CallBackListenerAttivita.
 */
package it.dalneren.lineapp.Adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.CallBackListenerAttivita
import it.dalneren.lineapp.Model.Attivita
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.TempoPubblicazione

class AttivitaAdapter(var listaAttivita: List<Attivita>, val callBack: CallBackListenerAttivita) : RecyclerView.Adapter<CustomViewHolder>() {
    /**
     * Set from the parent in onCreateViewHolder. RecyclerView creates a holder before it binds it,
     * so onBindViewHolder can read this without an initialization error.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.riga_attivita, parent, false)
        context = parent.context
        return CustomViewHolder(cellForRow)

    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val calcolaTempoTra = TempoPubblicazione.calcola(listaAttivita[position].datatempo)
        // The tipo picks the label: w, m, h and d print the count and then the matching localized
        // unit, while a prints only the now string. For example, tempo 3 with tipo h shows 3 and
        // the hours string.
        when(calcolaTempoTra.tipo){
            "w"-> holder.view.findViewById<TextView>(R.id.text_view_data_attivita).text= calcolaTempoTra.tempo.toString() + " " + context.getString(R.string._w)
            "m"-> holder.view.findViewById<TextView>(R.id.text_view_data_attivita).text= calcolaTempoTra.tempo.toString() + " " + context.getString(R.string._minutes)
            "h"-> holder.view.findViewById<TextView>(R.id.text_view_data_attivita).text= calcolaTempoTra.tempo.toString() + " " + context.getString(R.string._hours)
            "d"-> holder.view.findViewById<TextView>(R.id.text_view_data_attivita).text= calcolaTempoTra.tempo.toString() + " " + context.getString(R.string._days)
            "a"-> holder.view.findViewById<TextView>(R.id.text_view_data_attivita).text= context.getString(R.string.now)
        }
        // Strip the leading <style> block from the HTML text
        val styleRimosso = listaAttivita[position].testo.removeRange(0, listaAttivita[position].testo.indexOf("</style>").coerceAtLeast(0)).toString()
        // Entries of tipo "2" pass 2 as the first CircleTransform argument, and all others pass 0.
        val numeroBordo: Int=  if(listaAttivita[position].tipo=="2") 2 else 0
        // When the text has no closing style tag, indexOf gives -1, which is coerced to 0, so
        // nothing is removed. API 24 and above take the legacy mode flag, and older versions use
        // the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.view.findViewById<TextView>(R.id.text_view_testo_attivita).text =  Html.fromHtml(styleRimosso,Html
                .FROM_HTML_MODE_LEGACY)
        }else{
            holder.view.findViewById<TextView>(R.id.text_view_testo_attivita).text =  Html.fromHtml(styleRimosso)
        }
        Picasso.get().load(listaAttivita[position].avatar).transform(numeroBordo.let { CircleTransform(it, 0F) }).into(holder.view.findViewById<ImageView>(R.id.image_view_avatar_attivita))
        // The tap reads the entry at the position captured during this bind.
        holder.view.findViewById<ConstraintLayout>(R.id.layout_riga_attivita).setOnClickListener { callBack.doClick(listaAttivita[position]) }

    }


    override fun getItemCount(): Int {
           return listaAttivita.size
    }



}
