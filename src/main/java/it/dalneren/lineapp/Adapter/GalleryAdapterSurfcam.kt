package it.dalneren.lineapp.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Model.SurfBook
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.Apri

/**
 * The horizontal surfbook strip of a profile: picture, spot and time of each item. A tap opens the
 * item's video, or its picture when it has no video, in the web page screen.
 */
class GalleryAdapterSurfcam(private val items: ArrayList<SurfBook>, private val context: AppCompatActivity) :
    RecyclerView.Adapter<CustomViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.riga_gallery_surfcam, parent, false)
        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val item = items[position]
        holder.view.findViewById<TextView>(R.id.text_view_surfcam_spot).text = item.nome_spot
        holder.view.findViewById<TextView>(R.id.text_view_surfcam_data).text = item.datatempo
        // Both branches run, so a recycled row does not keep the play icon of another item.
        holder.view.findViewById<ImageView>(R.id.image_view_surfcam_video).visibility =
            if (item.video.isBlank()) View.GONE else View.VISIBLE
        if (item.immagine.isNotBlank()) {
            Picasso.get().load(item.immagine).fit().centerCrop()
                .into(holder.view.findViewById<ImageView>(R.id.image_view_surfcam))
        }
        holder.view.setOnClickListener {
            val media = if (item.video.isBlank()) item.immagine else item.video
            if (media.isNotBlank()) {
                Apri(context).web(item.nome_spot, media)
            }
        }
    }
}
