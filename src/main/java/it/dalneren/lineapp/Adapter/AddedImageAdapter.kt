package it.dalneren.lineapp.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Fragments.FileUpload
import it.dalneren.lineapp.Fragments.TipoFile
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The thumbnails of the media attached to a post in Fragment_aggiungi_post, in a horizontal row;
 * videos carry the play icon. Removing a medium not yet sent only drops it from the list; removing
 * one already stored with the post (post non-null, edit mode) asks the server to delete it
 * (DELIMMAGINEPOSTBACHECA) and, once done, hands the changed post to callBack.
 */
class AddedImageAdapter(
    val listaImmagini: MutableList<FileUpload>,
    val post: Bacheca?,
    val callBack: CallBackListenerAddPost
) : RecyclerView.Adapter<CustomViewHolder>() {

    lateinit var context: Context

    override fun getItemCount(): Int {
        return listaImmagini.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        context = parent.context
        val riga = LayoutInflater.from(parent.context).inflate(R.layout.riga_added_image, parent, false)
        return CustomViewHolder(riga)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val fileUpload = listaImmagini[position]
        val immagine = holder.view.findViewById<ImageView>(R.id.image_view_added_image)
        // a medium of the server is shown from its address, a new one from its own thumbnail
        if (fileUpload.url.isNotEmpty()) {
            Picasso.get().load(fileUpload.url).into(immagine)
        } else {
            immagine.setImageBitmap(fileUpload.thumb)
        }
        holder.view.findViewById<ImageView>(R.id.image_view_play_added_image).visibility =
            if (fileUpload.tipo == TipoFile.VIDEO) View.VISIBLE else View.GONE

        holder.view.findViewById<ImageButton>(R.id.button_rimuovi_added_image).setOnClickListener {
            rimuovi(fileUpload)
        }
    }

    private fun rimuovi(fileUpload: FileUpload) {
        if (fileUpload.nuovo || post == null) {
            val indice = listaImmagini.indexOf(fileUpload)
            if (indice < 0) return
            listaImmagini.removeAt(indice)
            notifyItemRemoved(indice)
            return
        }
        val queryUrl = QueryUrl(TipoUrl.DELIMMAGINEPOSTBACHECA)
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("id_post", post.id)
        queryUrl.addParam("id_foto", fileUpload.idFoto)
        val request = Request.Builder().method("POST", queryUrl.body.toRequestBody()).url(queryUrl.urlCompleto).build()
        OkHttpClient().newCall(request).enqueue(CancellaImmaginePostCallback(this, fileUpload))
    }
}
