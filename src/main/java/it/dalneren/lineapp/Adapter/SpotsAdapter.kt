package it.dalneren.lineapp.Adapter

import android.content.Context
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Interfacce.CallBackListenerLike
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R

// Adapter utlizzato per mostrare gli spot
// in FragmentHome e in FragmentSpot
class SpotsAdapter(val spots : List<Spot>, val listenerType: ListenerType, val callBack: CallBackListenerLike) : RecyclerView.Adapter<CustomViewHolder>(){

    lateinit var context : Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Kept for the ImageSpan below; RecyclerView creates a holder before binding it, so this
        // is set before onBindViewHolder reads it.
        context = parent.context

        val cellForRow = layoutInflater.inflate(R.layout.spot, parent, false)

        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return spots.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // Azione eseguita quando si clicca sullo spot
        holder.view.findViewById<ConstraintLayout>(R.id.button_meteo_spot).setOnClickListener {
            listenerType.SpotMeteoListener(spots[position])
        }
        // Controllo se lo spot è segreto
        // ed eventualmente lo spot ha la webcam
        // caricando l'imageview
        var icona : ImageSpan? = null
        var conIcona = false
        if (spots[position].is_locked == "1") {
            conIcona = true
            icona = ImageSpan(context, R.drawable.secretspot_icon, ImageSpan.ALIGN_BASELINE)
        }

        // This check runs after the lock test, so a spot that is both locked and has a webcam
        // shows only the webcam icon.
        if (spots[position].webcam != null && spots[position].webcam != "false") {
            conIcona = true
            icona = ImageSpan(context, R.drawable.live_cam_icon, ImageSpan.ALIGN_BASELINE)
        }

        if (conIcona) {
            // The trailing space is the character the icon replaces. For example, "Pipeline " has
            // length 9, so the span covers index 8 to 9.
            val nomeConSpazio = "%s ".format(spots[position].nome)
            val lunghezza = nomeConSpazio.length

            val spannableString =  SpannableString("%s ".format(spots[position].nome))
            spannableString.setSpan( icona, lunghezza-1, lunghezza, 0 )
            // setto il nuome dello Spot con la presenza dell'image View
            holder.view.findViewById<TextView>(R.id.text_view_descrizione_localita_spot).text = spannableString
        } else {
            // setto il nome dello Spot senza la presenza dell'imageview
            holder.view.findViewById<TextView>(R.id.text_view_descrizione_localita_spot).text = spots[position].nome
        }

        // setto la variabile RegioneSubRegione dello Spot
        holder.view.findViewById<TextView>(R.id.text_view_localita_spot).text = "%s, %s".format(spots[position].region, spots[position].subregion)
        // setto la variabile distanza dello Spot
        holder.view.findViewById<TextView>(R.id.text_view_distanza_spot).text = spots[position].distanza
        // setto la variabile altezza min onda dello Spot
        // se la min è "0mt" o "0ft" e la max è "0mt", oppure la max è "0ft", il textView viene oscurato
        // altrimenti viene visualizzato
        if (((spots[position].onda_surfabile_min == "0mt" || spots[position].onda_surfabile_min == "0ft") && spots[position].onda_surfabile_max == "0mt") || spots[position].onda_surfabile_max == "0ft") {
            holder.view.findViewById<TextView>(R.id.text_view_altezza_min_onda_spot).visibility = View.GONE
            holder.view.findViewById<TextView>(R.id.text_view_altezza_max_onda_spot).text = "flat"
        } else {
            // setto la variabile altezza min onda dello Spot
            holder.view.findViewById<TextView>(R.id.text_view_altezza_min_onda_spot).visibility = View.VISIBLE
            holder.view.findViewById<TextView>(R.id.text_view_altezza_min_onda_spot).text = spots[position].onda_surfabile_min
            // setto la variabile altezza max onda dello Spot
            holder.view.findViewById<TextView>(R.id.text_view_altezza_max_onda_spot).text = spots[position].onda_surfabile_max
        }
        // controllo se lo Spot è stato seguito
        if (spots[position].flag_preferito == "1")
            // The icon is set on every bind because holders are reused across spots.
            holder.view.findViewById<ImageButton>(R.id.button_segui_spot).setImageResource(R.drawable.shaka_sel)
        else
            holder.view.findViewById<ImageButton>(R.id.button_segui_spot).setImageResource(R.drawable.shaka)

        // se l'utente cliccha sull button
        holder.view.findViewById<ImageButton>(R.id.button_segui_spot).setOnClickListener {
            // segue o smette di seguire lo spot
            if (spots[position].flag_preferito == "1") {
                holder.view.findViewById<ImageButton>(R.id.button_segui_spot).setImageResource(R.drawable.shaka)
                // The model is flipped in place before the callback, so a later rebind of this row
                // shows the new state without reloading.
                spots[position].flag_preferito = "0"
            } else {
                holder.view.findViewById<ImageButton>(R.id.button_segui_spot).setImageResource(R.drawable.shaka_sel)
                spots[position].flag_preferito = "1"
            }
            // segui gets the spot id and null as its second argument; the new flag value is not
            // passed.
            callBack?.segui(spots[position].id, null)
        }
    }
}
