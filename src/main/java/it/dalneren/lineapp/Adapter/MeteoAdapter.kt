/*
 * Lists daily forecasts, one PrevisioniGiornaliere per row: the date, sunrise and sunset come from
 * the day itself, and wave, sea and wind values come from the entry of its fasce list at index
 * fascia. fascia is one public var shared by every row, so setting it selects the same time band
 * for all days. Rows already on screen change only when they are bound again.
 */
package it.dalneren.lineapp.Adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Model.PrevisioniGiornaliere
import it.dalneren.lineapp.R

class MeteoAdapter(val previsioni: List<PrevisioniGiornaliere>) : RecyclerView.Adapter<CustomViewHolder>()
{
	//gestore del ViewHolder, facciamo l'inflate del layuout della riga di questa lista
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder
	{
		val layoutInflater = LayoutInflater.from(parent.context)
		val cellaRiga = layoutInflater.inflate(R.layout.meteo, parent, false)
		// Replaces the inflated params with MATCH_PARENT in both directions, so each row takes the
		// full width and height of the parent.
		cellaRiga.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		return CustomViewHolder(cellaRiga)
	}

	//conteggio degli item che popoleranno la RecyclerView
	override fun getItemCount(): Int
	{
		return previsioni.size  //la size di questa lista è il numero massimo di oggetti (righe) che verranno creati
	}

	//riempimento dei campi della riga di questa lista
	override fun onBindViewHolder(holder: CustomViewHolder, position: Int)
	{
		//se min e max sono entrambi 0 il mare è "flat", altrimenti faccio vedere min - max
		if(previsioni[position].fasce[fascia].surfabile_min == "0" && previsioni[position].fasce[fascia].surfabile_max == "0")
			// The test compares strings: min "0" and max "0" give "flat", min "1" and max "2" give
			// "1 - 2", and "0.0" does not count as flat.
			holder.view.findViewById<TextView>(R.id.text_view_onda_min_max).text = "flat"
		else
			holder.view.findViewById<TextView>(R.id.text_view_onda_min_max).text = previsioni[position].fasce[fascia].surfabile_min + " - " + previsioni[position].fasce[fascia].surfabile_max

		holder.view.findViewById<TextView>(R.id.text_view_giorno_settimana).text = previsioni[position].data
		holder.view.findViewById<TextView>(R.id.text_view_alba).text = previsioni[position].alba
		holder.view.findViewById<TextView>(R.id.text_view_tramonto).text = previsioni[position].tramonto
		holder.view.findViewById<TextView>(R.id.text_view_altezza_onda).text = previsioni[position].fasce[fascia].mareggiata_altezza_m
		// Only the period gets a unit suffix (" sec"); height, direction, temperature and wind
		// values are shown exactly as received.
		holder.view.findViewById<TextView>(R.id.text_view_frequenza_onda).text = previsioni[position].fasce[fascia].mareggiata_periodo + " sec"
		holder.view.findViewById<TextView>(R.id.text_view_direziona_mare).text = previsioni[position].fasce[fascia].mareggiata_direzione
		holder.view.findViewById<TextView>(R.id.text_view_temperatura_mare).text = previsioni[position].fasce[fascia].temp_acqua
		holder.view.findViewById<TextView>(R.id.text_view_direzione_vento).text = previsioni[position].fasce[fascia].vento_dir
		holder.view.findViewById<TextView>(R.id.text_view_velocita_vento).text = previsioni[position].fasce[fascia].vento_speed
		// Holds a drawable id; a giudizio from 1 to 5 picks the matching smile icon, and any other
		// value leaves it at 0.
		var giudizio= 0
		when(previsioni[position].fasce[fascia].giudizio)
		{
			1 -> giudizio = R.drawable.smile1_icon48
			2 -> giudizio = R.drawable.smile2_icon48
			3 -> giudizio = R.drawable.smile3_icon48
			4 -> giudizio = R.drawable.smile4_icon48
			5 -> giudizio = R.drawable.smile5_icon48
		}
		holder.view.findViewById<ImageView>(R.id.image_view_smile_giudizio).setImageResource(giudizio)
	}

	/**
	 * Returns the index of the first '.' in sns, or -1 when there is none; for example "12.5"
	 * gives 2.
	 */
	private fun getIndex(sns: String): Int
	{
		return sns.indexOf(".")
	}

	/**
	 * Index into each day's fasce used throughout onBindViewHolder; it must be below fasce.size
	 * for every day, or binding throws IndexOutOfBoundsException.
	 */
	var fascia = 0
}
