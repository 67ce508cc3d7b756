package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.GalleryAdapter
import it.dalneren.lineapp.Model.Foto
import it.dalneren.lineapp.Model.TipoSegnalazione
import it.dalneren.lineapp.R

/**
 * Shows the spot gallery as a horizontal strip. A tap opens the media viewer on the post or report
 * the picture belongs to; an empty gallery shows the no-results text.
 */
internal class GallerySpotResponseRunnable(private val callback: GallerySpotCallback) : Runnable {

    override fun run() {
        val fragment = callback.fragment
        val view = fragment.view ?: return
        if (callback.lista.isEmpty()) {
            view.findViewById<TextView>(R.id.textview_noresults_gallery_spot).visibility = View.VISIBLE
            return
        }
        val recycler = view.findViewById<RecyclerView>(R.id.recycler_view_gallery_spot)
        recycler.layoutManager = LinearLayoutManager(fragment.context, LinearLayoutManager.HORIZONTAL, false)
        recycler.adapter = GalleryAdapter(callback.lista) { foto: Foto -> apriFoto(fragment, foto) }
    }

    /**
     * The general tab is the viewer's callback for both kinds; it has nothing to redraw after it.
     */
    private fun apriFoto(fragment: Fragment_dettaglio_spot_generale, foto: Foto) {
        val dialog = if (foto.tipo == TipoSegnalazione.SEGNALAZIONE)
            Fragment_dettaglio_spot_mostra_immagine_gallery(null, foto.toSegnalazione(), null, fragment, foto.video)
        else
            Fragment_dettaglio_spot_mostra_immagine_gallery(foto.toBacheca(), null, fragment, null, foto.video)
        dialog.show(fragment.context.supportFragmentManager, "signature")
    }
}
