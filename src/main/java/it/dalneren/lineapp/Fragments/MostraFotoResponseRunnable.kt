/*
 * Runs on the main thread after MostraFotoCallback has filled listaMedia and shows the first item
 * in the large viewer: an image is downloaded into the PhotoView, a video plays in the VideoView,
 * and the other view is hidden. It then fills up to three thumbnail slots from the start of the
 * list and shows the previous and next arrows when more items exist, or calls toggleThumbnail when
 * there is only one item.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView
import com.github.chrisbanes.photoview.PhotoView
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.DownloadImage

class MostraFotoResponseRunnable(val callback:MostraFotoCallback): Runnable {
    override fun run() {


        // With an empty list nothing on screen changes, so the progress bar and both viewers keep
        // their earlier state.
        if (callback.fragment.listaMedia.size>0){
            if(callback.fragment.listaMedia.get(0).tipo== TipoFile.IMMAGINE){
                callback.view.findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).visibility = View.GONE

                callback.view.findViewById<PhotoView>(R.id.image_view_dettaglio_spot_mostra_immagine_grande).visibility = View.VISIBLE
                val immagine = callback.view.findViewById<ImageView>(R.id.image_view_dettaglio_spot_mostra_immagine_grande)

                // The image is fetched through DownloadImage, which is given the progress bar as
                // well as the PhotoView.
                val download = DownloadImage(immagine, callback.view.findViewById<ProgressBar>(R.id.progress_bar_carica_immagine))
                download.execute(callback.fragment.listaMedia.get(0).path)
            }else{

                callback.view.findViewById<PhotoView>(R.id.image_view_dettaglio_spot_mostra_immagine_grande).visibility=View.GONE
                callback.view.findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).visibility = View.VISIBLE

                // Playback is requested right after the path is set; the progress bar is hidden
                // only once the video reports it is prepared.
                callback.view.findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).setVideoPath(callback.fragment.listaMedia.get(0).path)
                callback.view.findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).start()



                callback.view.findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).setOnPreparedListener {
                    callback.view.findViewById<ProgressBar>(R.id.progress_bar_carica_immagine).visibility =
                        View.GONE
                }
                // When playback ends the reload button appears; tapping it restarts the same video
                // and hides the button again.
                callback.view.findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).setOnCompletionListener {
                    callback.view.findViewById<ImageButton>(R.id.reload_video_button).visibility = View.VISIBLE}

                callback.view.findViewById<ImageButton>(R.id.reload_video_button).setOnClickListener {
                    callback.view.findViewById<VideoView>(R.id.video_view_dettaglio_spot_mostra_video).start()
                    callback.view.findViewById<ImageButton>(R.id.reload_video_button).visibility = View.GONE
                }
            }
            if (callback.fragment.listaMedia.size > 1) {
                if (callback.fragment.listaMedia.size == 1) {
                    callback.fragment.mostraThumb(0, callback.view.findViewById<ImageView>(R.id.image_view_thumb1_gallery),true)
                }
                if (callback.fragment.listaMedia.size == 2) {
                    // Two items fill the first two slots and hide the third slot.
                    callback.fragment.mostraThumb(0,  callback.view.findViewById<ImageView>(R.id.image_view_thumb1_gallery),true)
                    callback.fragment.mostraThumb(1,  callback.view.findViewById<ImageView>(R.id.image_view_thumb2_gallery),true)
                    callback.view.findViewById<ImageView>(R.id.image_view_thumb3_gallery).visibility = View.GONE
                }
                // With three or more items only indexes 0 to 2 get slots; the previous and next
                // arrows become visible below when more than three exist.
                if (callback.fragment.listaMedia.size >= 3) {
                    callback.fragment.mostraThumb(0,  callback.view.findViewById<ImageView>(R.id.image_view_thumb1_gallery),true)
                    callback.fragment.mostraThumb(1,  callback.view.findViewById<ImageView>(R.id.image_view_thumb2_gallery),true)
                    callback.fragment.mostraThumb(2,  callback.view.findViewById<ImageView>(R.id.image_view_thumb3_gallery),true)
                }


                if (callback.fragment.listaMedia.size > 3) {
                    callback.view.findViewById<ImageView>(R.id.image_view_prec_thumb_gallery).visibility = View.VISIBLE
                    callback.view.findViewById<ImageView>(R.id.image_view_suc_thumb_gallery).visibility = View.VISIBLE
                }
            }else
            {
                // With exactly one item, toggleThumbnail is called with false instead of filling
                // slots.
                callback.fragment.toggleThumbnail(false)
            }
        }

    }
}
