/*
 * Shows each followed spot as a row with its name and a delete button, and hands the tapped row's
 * SpotSetting to adapterOnClick. The adapter never removes anything from listaSpot itself; the
 * caller must change the list and notify the adapter.
 */
package it.dalneren.lineapp.Adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Model.SpotSetting
import it.dalneren.lineapp.R

// Adapter utilizzato per mostrare gli spot seguiti
class SpotSeguitiSettingsAdapter(val listaSpot: MutableList<SpotSetting>, val adapterOnClick : (SpotSetting) -> Unit) : RecyclerView.Adapter<CustomViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        val cellForRow = layoutInflater.inflate(R.layout.riga_spot_seguito_settings, parent, false)
        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return listaSpot.size
    }

    /**
     * Rows are recycled, so the listener and the text are set again on every bind.
     */
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // azione eseguita quando l'utente seleziona lo spot da Rimuovere
        holder.view.findViewById<ImageButton>(R.id.image_button_cancella_spot_settings).setOnClickListener {
            // listaSpot[position] is read when the button is tapped, not when the row is bound.
            adapterOnClick(listaSpot[position])
        }
        holder.view.findViewById<TextView>(R.id.text_view_spot_seguito).text = listaSpot[position].nome_spot
    }
}
