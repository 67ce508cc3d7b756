/*
 * Binds each Fascia to a row inflated from the fascia_oraria layout, showing a time label, its
 * temperatura text and a weather icon. The row at index fasciaCorrente gets the highlighted
 * background and white text, and every other row gets the off background and gray text. Tapping a
 * row's time label passes its list index to clickListener, so the caller decides what selection
 * means; the adapter never changes fasciaCorrente itself.
 */
package it.dalneren.lineapp.Adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Model.Fascia
import it.dalneren.lineapp.R

class FasciaOrariaMeteoAdapter(val fasce: List<Fascia>, val clickListener: (Int) -> Unit) :
    RecyclerView.Adapter<CustomViewHolder>() {
    /**
     * Index of the highlighted row. Setting it does not redraw anything, so rows show a new value
     * only once they are rebound.
     */
    var fasciaCorrente: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow = layoutInflater.inflate(R.layout.fascia_oraria, parent, false)
        return CustomViewHolder(cellForRow)
    }


    override fun getItemCount(): Int {
        return fasce.size
    }


    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

        // The lambda captures the position at bind time, so a click reports the index this holder
        // was last bound to.
        holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).setOnClickListener {
            clickListener(position)
        }

        if (position == fasciaCorrente) {
            holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).setBackgroundResource(R.drawable.background_fascia_oraria)
            holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).setTextColor(Color.parseColor("#FFFFFF"))
        }
        else {
            holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).setBackgroundResource(R.drawable.background_fascia_oraria_off)
            holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).setTextColor(Color.parseColor("#444444"))
        }

        // Labels follow the index in three-hour steps, so position 4 gives 4 × 3 = 12, shown as
        // "12:00"; positions above 7 get no label from this block.
        when (position) {
            0 -> holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).text = "0:00"
            1 -> holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).text = "3:00"
            2 -> holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).text = "6:00"
            3 -> holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).text = "9:00"
            4 -> holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).text = "12:00"
            5 -> holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).text = "15:00"
            6 -> holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).text = "18:00"
            7 -> holder.view.findViewById<TextView>(R.id.text_view_fascia_ora).text = "21:00"
            else -> {
            }
        }

        holder.view.findViewById<TextView>(R.id.text_view_fascia_temperatura).text = fasce[position].temperatura

        var resourceIcona: Int = 0

        // Codes "1" to "5" pick an icon, and any other code leaves resourceIcona at 0 before it is
        // passed to setImageResource.
        when (fasce[position].weather_code) {
            "1" -> resourceIcona = R.drawable.sereno_icon
            "2" -> resourceIcona = R.drawable.poconuv_icon
            "3" -> resourceIcona = R.drawable.nuvoloso_icon
            "4" -> resourceIcona = R.drawable.pioggia_icon
            "5" -> resourceIcona = R.drawable.temporale_icon
        }

        holder.view.findViewById<ImageView>(R.id.image_view_fascia_icona_meteo)
            .setImageResource(resourceIcona)

    }
}
