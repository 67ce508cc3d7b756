/*
 * Shows a list of Foto thumbnails, each row inflated from immagine_galleria with its image loaded
 * by Picasso from the item's _50 value. A video icon overlay is hidden when the video field is an
 * empty string and shown otherwise. Tapping the image hands the whole Foto to listener.
 */
package it.dalneren.lineapp.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Model.Foto
import it.dalneren.lineapp.R

class GalleryAdapter(private val images: MutableList<Foto>, private val listener: (Foto) -> Unit) :
    RecyclerView.Adapter<GalleryAdapter.ImageViewHolder>() {


    override fun getItemCount(): Int {
        return images.size
    }

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iv: ImageView = view.findViewById(R.id.image_view_spot_gallery)
        val iv_icona: ImageView = view.findViewById(R.id.imave_view_icona_video)
    }

    /**
     * Set to the parent of each newly created holder. Because it is lateinit, reading it before
     * the first onCreateViewHolder call throws.
     */
    lateinit var m_parent: ViewGroup

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        m_parent = parent
        val v: View = inflater.inflate(R.layout.immagine_galleria, parent, false)
        return ImageViewHolder(v)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {

        val url = images[position]._50

        if (images[position].video == "") {
            holder.iv_icona.visibility = View.GONE
        } else {
            holder.iv_icona.visibility = View.VISIBLE
        }

        // fit() sizes the image to the ImageView's measured bounds, and centerCrop() fills them by
        // cropping the overflow.
        Picasso.get().load(url).fit().centerCrop().into(holder.iv)

        holder.iv.setOnClickListener {
            listener(images[position])
        }
    }

}
