/*
 * Shares the image shown in the gallery fragment's PhotoView as a JPEG through the system chooser.
 * The drawable is turned into a bitmap, compressed at quality 100 into memory, written to a fixed
 * file in the cache directory and offered to other apps as a FileProvider content URI. Any
 * exception in these steps is only printed, and the bottom sheet is dismissed afterwards either
 * way.
 */
package it.dalneren.lineapp.Fragments

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.bottomsheet.BottomSheetDialog
import it.dalneren.lineapp.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ShareImageClickListener (
    private val share: SharePopupClickListener,
    private val dialogBottom: BottomSheetDialog
): View.OnClickListener {
    override fun onClick(v: View?) {

        try {
            val imageView= share.fragment.requireView().findViewById<PhotoView>(R.id.image_view_dettaglio_spot_mostra_immagine_grande)
            val drawable = imageView.drawable
            val bitmap: Bitmap = drawable.toBitmap()
            val bytes = ByteArrayOutputStream()
            // The image is written to the cache directory before being shared
            val path=share.fragment.mainContext.cacheDir.toString() + File.separator +"gallery_image"+".jpg"
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,bytes)
            val photofile = File(path)
            try {
                // createNewFile leaves an existing file alone, but FileOutputStream truncates it,
                // so each share overwrites the same gallery_image.jpg.
                photofile.createNewFile()
                val fo = FileOutputStream(photofile)
                fo.write(bytes.toByteArray())

            } catch (e: IOException) {
                // A failed write is only logged; the intent below is still sent with the same
                // file.
                e.printStackTrace()
            }
            val intent =  Intent(Intent.ACTION_SEND)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // the receiving app reads the file through the app's FileProvider, with a read grant
            intent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(share.fragment.mainContext, "it.dalneren.lineapp.Fragments.fileprovider", photofile))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.type = "image/jpg"
            share.fragment.startActivity(Intent.createChooser(intent, share.fragment.mainContext.getString(R.string.share)))

        } catch (e: Exception) {
            e.printStackTrace()
        }
        dialogBottom.dismiss()
    }

}
