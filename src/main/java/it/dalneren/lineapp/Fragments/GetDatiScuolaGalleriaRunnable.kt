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
 * Shows the school gallery as a horizontal strip. A tap opens the media viewer on the post or
 * report the picture belongs to; an empty gallery shows the no-results text.
 */
class GetDatiScuolaGalleriaRunnable(private val callback: GetDatiScuolaGalleriaCallback) : Runnable {

    override fun run() {
        val fragment = callback.fragment
        val view = fragment.view ?: return
        if (callback.lista.isEmpty()) {
            view.findViewById<TextView>(R.id.textview_noresults_gallery_scuola).visibility = View.VISIBLE
            return
        }
        view.findViewById<TextView>(R.id.textview_noresults_gallery_scuola).visibility = View.GONE
        val recycler = view.findViewById<RecyclerView>(R.id.recycler_view_gallery_scuola)
        recycler.layoutManager = LinearLayoutManager(fragment.appContext, LinearLayoutManager.HORIZONTAL, false)
        recycler.adapter = GalleryAdapter(callback.lista) { foto: Foto -> apriFoto(fragment, foto) }
    }

    /**
     * The info tab is the viewer's callback for both kinds; it has nothing to redraw after it.
     */
    private fun apriFoto(fragment: Fragment_dettaglio_scuola_scuola, foto: Foto) {
        val dialog = if (foto.tipo == TipoSegnalazione.SEGNALAZIONE)
            Fragment_dettaglio_spot_mostra_immagine_gallery(null, foto.toSegnalazione(), null, fragment, foto.video)
        else
            Fragment_dettaglio_spot_mostra_immagine_gallery(foto.toBacheca(), null, fragment, null, foto.video)
        dialog.show(fragment.appContext.supportFragmentManager, "signature")
    }
}
