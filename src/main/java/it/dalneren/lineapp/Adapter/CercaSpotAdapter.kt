/*
 * Shows spot search results as riga_cerca_fragment rows with an icon, the name, and the region
 * with its subregion. A tap sends the chosen Spot to the onClick function.
 */
package it.dalneren.lineapp.Adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.CircleTransform

class CercaSpotAdapter(var listaSpot: List<Spot>, val onClick: (Spot) -> Unit) : RecyclerView.Adapter<CustomViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val cercaView = LayoutInflater.from(parent.context).inflate(R.layout.riga_cerca_fragment, parent, false)
        return CustomViewHolder(cercaView)
    }

    override fun getItemCount(): Int {
        return listaSpot.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // Spots with flag_scuola "1" load the school logo through Picasso with CircleTransform(2,
        // 10F). Every other spot gets the fixed map_target image, which also replaces a logo left
        // on a recycled row.
        if(listaSpot[position].flag_scuola=="1"){
            Picasso.get().load(listaSpot[position].logo_scuola).transform(CircleTransform(2, 10F)).into(holder.view.findViewById<ImageView>(R.id.image_view_logo_scuola_cerca))
        }else{
            holder.view.findViewById<ImageView>(R.id.image_view_logo_scuola_cerca).setImageResource(R.drawable.map_target)
        }
        holder.view.findViewById<TextView>(R.id.text_view_nome_spot_cerca).text = listaSpot[position].nome
        // Region and subregion are joined by a single space.
        holder.view.findViewById<TextView>(R.id.text_view_region_fragment_cerca).text  =  listaSpot[position].region + " " +  listaSpot[position].subregion

        holder.view.findViewById<ConstraintLayout>(R.id.layout_cerca_spot).setOnClickListener {
            this.onClick(listaSpot[position])
        }
    }

}
