/*
 * Lists spots as rows showing the name and "region, subregion", and passes a tapped row's Spot to
 * listenerType.SpotMeteoListener. The list is only read here, and the adapter keeps no other
 * state.
 */
package it.dalneren.lineapp.Adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R

// Adapter utlizzato per mostrare gli spot in FragmentDettaglioUtente
class SpotsPrefritiAdapter(val spots : List<Spot>, val listenerType: ListenerType) : RecyclerView.Adapter<CustomViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow = layoutInflater.inflate(R.layout.riga_spot_preferiti_dettaglio_utente, parent, false)
        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return spots.size
    }

    /**
     * Each bind replaces the click listener and both texts, so a recycled row shows nothing from
     * the spot it held before.
     */
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The whole row layout is the click target, and spots[position] is looked up when the row
        // is tapped.
        holder.view.findViewById<ConstraintLayout>(R.id.layout_riga_spot_preferiti).setOnClickListener {
            listenerType.SpotMeteoListener(spots[position])
        }
        holder.view.findViewById<TextView>(R.id.text_view_nome_spot_preferito).text = spots[position].nome
        // Joins the two values with a comma: region "A" and subregion "B" show as "A, B".
        holder.view.findViewById<TextView>(R.id.text_view_regione_spot_preferito).text = "%s, %s".format(spots[position].region, spots[position].subregion)
    }
}
