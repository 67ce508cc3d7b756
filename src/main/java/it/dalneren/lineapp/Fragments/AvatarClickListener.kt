package it.dalneren.lineapp.Fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.android.material.bottomsheet.BottomSheetDialog

import it.dalneren.lineapp.R

/**
 * The avatar button of Fragment_edit_profilo: a sheet to pick the new picture from the gallery or
 * take it with the camera. The answer comes back to the fragment's onActivityResult.
 */
class AvatarClickListener(val fragment: Fragment_edit_profilo, val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialog = BottomSheetDialog(fragment.context, R.style.CustomBottomSheetDialogTheme)
        val popupView = fragment.layoutInflater.inflate(R.layout.fragment_popup_scelta_logo_scuola, null)

        popupView.findViewById<TextView>(R.id.text_view_path_libreria).setOnClickListener {
            // A picked picture is sent as bytes, so a photo taken earlier must not be sent instead.
            fragment.photoFile = null
            avvia(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), fragment.IMAGEPICKCODE)
            dialog.dismiss()
        }

        popupView.findViewById<TextView>(R.id.text_view_path_camera).setOnClickListener {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera writes into this file; onActivityResult reads it through photoFile.
            fragment.photoFile = fragment.getPhotoFile(fragment.FILENAME)
            val fileProvider = FileProvider.getUriForFile(fragment.context, "it.dalneren.lineapp.Fragments.fileprovider", fragment.photoFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            if (!avvia(intent, fragment.IMAGETAKECODE)) fragment.photoFile = null
            dialog.dismiss()
        }

        popupView.findViewById<TextView>(R.id.text_view_annulla_scelta_media).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(popupView)
        dialog.show()
    }

    private fun avvia(intent: Intent, requestCode: Int): Boolean {
        return try {
            fragment.startActivityForResult(intent, requestCode)
            true
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.cannot_open_camera), Toast.LENGTH_SHORT).show()
            false
        }
    }
}
