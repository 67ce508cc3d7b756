/*
 * Shows a school's members as RecyclerView rows, each with a name, a role label, a round photo
 * and, when miaScuola is true, action buttons. Delete and reject hand the Membro to
 * adapterOnClick. Confirm, and taps on the photo or name, go through getUtente, which POSTs a
 * profile request with OkHttp and parses the JSON reply into DatiUtente with Gson. When esito is
 * "1", the result goes on the main thread to listener.UtenteSeguitoListener through mostraProfilo
 * if miaScuola is false. Otherwise it goes to listener.UtenteSelezionatoListener through
 * mostraModificaMembro, together with the member's ruolo.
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
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.DatiUtente
import it.dalneren.lineapp.Model.Membro
import it.dalneren.lineapp.Model.UtenteSeguito
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * miaScuola is a var read both at bind time and when each profile response is handled, so changing
 * it affects rows bound later and requests already sent.
 */
class MembriAdapter(val membri: List<Membro>, var miaScuola: Boolean, val listener: ListenerType, val adapterOnClick: (Membro) -> Unit) : RecyclerView.Adapter<CustomViewHolder>()
{
	/**
	 * Assigned from the parent in onCreateViewHolder and read in onBindViewHolder for the
	 * localized role labels; reading it before any holder is created throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var context: Context

	//gestore del ViewHolder, facciamo l'inflate del layuout della riga di questa lista
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder
	{
		val layoutInflater = LayoutInflater.from(parent.context)
		// attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
		// only so the row's layout params are resolved.
		val cellaRiga = layoutInflater.inflate(R.layout.riga_membro_scuola, parent, false)
		context = parent.context
		return CustomViewHolder(cellaRiga)
	}

	//conteggio degli item che popoleranno la RecyclerView
	override fun getItemCount(): Int
	{
		return membri.size
	}

	//riempimento dei campi della riga di questa lista
	override fun onBindViewHolder(holder: CustomViewHolder, position: Int)
	{
		holder.view.findViewById<TextView>(R.id.text_view_membro_scuola_nome).setText(membri[position].nominativo_utente)

		//ruolo Membro    0=Membro 1=Presidente 2=Istruttore 3=Presidente Istruttore 4=Staff
		when (membri[position].ruolo)
		{
			"0" -> holder.view.findViewById<TextView>(R.id.text_view_membro_scuola_ruolo).text = ""
			"1" -> holder.view.findViewById<TextView>(R.id.text_view_membro_scuola_ruolo).text = context.getString(R.string.president)
			"2" -> holder.view.findViewById<TextView>(R.id.text_view_membro_scuola_ruolo).text = context.getString(R.string.instructor)
			"3" -> holder.view.findViewById<TextView>(R.id.text_view_membro_scuola_ruolo).text = context.getString(R.string.president_instructor)
			"4" -> holder.view.findViewById<TextView>(R.id.text_view_membro_scuola_ruolo).text = "Staff"
		}
		// Becomes the first argument of CircleTransform below: flag_coach "1" gives 1, any other
		// value (for example "0") gives 0.
		val bordato = if (membri[position].flag_coach == "1") 1 else 0;

		// A row with flag_richiesta "1" shows confirm and reject and hides delete; any other row
		// shows only delete (set both ways, as the row may be recycled from the other kind).
		if (membri[position].flag_richiesta == "1")
		{
			holder.view.findViewById<ImageButton>(R.id.image_button_del_membro_scuola).visibility = View.GONE
			holder.view.findViewById<ImageButton>(R.id.image_button_conferma_membro_scuola).visibility = View.VISIBLE
			holder.view.findViewById<ImageButton>(R.id.image_button_non_conferma_membro_scuola).visibility = View.VISIBLE
		}
		else
		{
			holder.view.findViewById<ImageButton>(R.id.image_button_del_membro_scuola).visibility = View.VISIBLE
			holder.view.findViewById<ImageButton>(R.id.image_button_conferma_membro_scuola).visibility = View.GONE
			holder.view.findViewById<ImageButton>(R.id.image_button_non_conferma_membro_scuola).visibility = View.GONE
		}

		Picasso.get().load(membri[position].immagine)
			.transform(CircleTransform(bordato, 10f))
			.into(holder.view.findViewById<ImageView>(R.id.image_view_membro_scuola))

		// Runs after the flag_richiesta block and overrides it, so a list that is not the user's
		// own school shows none of the three buttons whatever the request state.
		if (!miaScuola)
		{
			holder.view.findViewById<ImageButton>(R.id.image_button_del_membro_scuola).visibility = View.GONE
			holder.view.findViewById<ImageButton>(R.id.image_button_conferma_membro_scuola).visibility = View.GONE
			holder.view.findViewById<ImageButton>(R.id.image_button_non_conferma_membro_scuola).visibility = View.GONE
		}
		else
		{
			// Delete only hands the whole Membro to the caller-supplied adapterOnClick; this
			// adapter sends no request for it.
			holder.view.findViewById<ImageButton>(R.id.image_button_del_membro_scuola).setOnClickListener()
			{
				adapterOnClick(membri[position])
			}

			// Confirm opens the member's role dialog (accepting the request); reject removes the
			// request like delete does.
			holder.view.findViewById<ImageButton>(R.id.image_button_conferma_membro_scuola).setOnClickListener()
			{
				// Passes the member's current ruolo so that, with miaScuola true, it reaches
				// UtenteSelezionatoListener along with the fetched profile.
				getUtente(membri[position].firebase_uid, membri[position].ruolo)
			}
			holder.view.findViewById<ImageButton>(R.id.image_button_non_conferma_membro_scuola).setOnClickListener()
			{
				adapterOnClick(membri[position])
			}
		}

		// Photo and name share one handler; which listener receives the profile depends on
		// miaScuola when the response arrives, not when the tap happens.
		holder.view.findViewById<ImageView>(R.id.image_view_membro_scuola).setOnClickListener()
		{
			apriProfilo(membri[position].firebase_uid, membri[position].ruolo)
		}

		holder.view.findViewById<TextView>(R.id.text_view_membro_scuola_nome).setOnClickListener()
		{
			apriProfilo(membri[position].firebase_uid, membri[position].ruolo)
		}
	}

	/**
	 * Goes straight to getUtente, so a profile tap and a confirm tap send the same request and
	 * follow the same routing.
	 */
	private fun apriProfilo(id: String, ruolo: String)
	{
		getUtente(id, ruolo)
	}

	/**
	 * Builds an UtenteSeguito with an empty ruolo and 0 as last argument, turning flag_coach "1"
	 * into true; posting to the main looper lets it be called from any thread while the listener
	 * runs on the UI thread.
	 */
	internal fun mostraProfilo(id: String, dati: DatiUtente)
	{
		//viene eseguito nel contesto del thread principale, in modo da poter modificare l'UI
		val handler = Handler(Looper.getMainLooper())
		handler.post()
		{
			if (dati.esito == "1")
			{
				listener.UtenteSeguitoListener(UtenteSeguito(id, dati.dati_utente.flag_coach == "1", dati.dati_utente.nome, dati.dati_utente.immagine, dati.dati_utente.livello_surf, dati.dati_utente.nazione, dati.dati_utente.seguito.toString(), "", 0))
			}
		}
	}

	/**
	 * Same construction as mostraProfilo, but keeps the given ruolo string and notifies
	 * UtenteSelezionatoListener instead.
	 */
	internal fun mostraModificaMembro(id: String, dati: DatiUtente, ruolo: String)
	{
		//viene eseguito nel contesto del thread principale, in modo da poter modificare l'UI
		val handler = Handler(Looper.getMainLooper())
		handler.post()
		{
			if (dati.esito == "1")
			{
				listener.UtenteSelezionatoListener(UtenteSeguito(id, dati.dati_utente.flag_coach=="1", dati.dati_utente.nome, dati.dati_utente.immagine, dati.dati_utente.livello_surf, dati.dati_utente.nazione, dati.dati_utente.seguito.toString(), ruolo, 0))
			}
		}
	}

	/**
	 * Sends the viewed id plus the uid and token from AppPreferences as parameters of a POST body
	 * built by QueryUrl; enqueue returns at once and onResponse or onFailure later runs on an
	 * OkHttp worker thread.
	 */
	private fun getUtente(id: String, ruolo: String)
	{
		val url = QueryUrl(TipoUrl.GETUTENTEPROFILO)
		url.addParam("uid", AppPreferences.uid)
		url.addParam("token", AppPreferences.token)
		url.addParam("id_utente_view", id)

		// A new OkHttpClient is built on every call, so no connection pool or settings are shared
		// between requests.
		val client = OkHttpClient() //prepara la chiamata
		val body = url.body.toRequestBody()
		val request = Request.Builder().method("POST", body).url(url.urlCompleto).build()

		client.newCall(request).enqueue(object : Callback
		{
			override fun onResponse(call: Call, response: Response)
			{
				val body = response?.body?.string() //leggo il json
				val gson = GsonBuilder().create()
				// Gson fills DatiUtente from the JSON fields by name; the parsed object is only
				// read inside the block posted to the main thread.
				val dati = gson.fromJson(body, DatiUtente::class.java)
				//viene eseguito nel contesto del thread principale, in modo da poter modificare l'UI
				val handler = Handler(Looper.getMainLooper())
				handler.post()
				{
					if (dati.esito == "1")
					{
						if (!miaScuola)
						{
							mostraProfilo(id, dati)
						}
						else
						{
							mostraModificaMembro(id, dati, ruolo)
						}
					}
				}
			}

			override fun onFailure(call: Call, e: IOException)
			{
				// On a network failure no listener is called; only a line is printed to standard
				// output.
				println("Errore nell'esecuzione della richiesta")
			}
		})
	}
}
