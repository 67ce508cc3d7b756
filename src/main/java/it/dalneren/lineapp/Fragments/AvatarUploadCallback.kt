package it.dalneren.lineapp.Fragments

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.UtilityClass.ImageCache

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Reads the esito of setutenteimmagine. Once the server has the new avatar, the picture shown on
 * the edit screen (kept in ImageCache as "avatar_utente") is also saved as
 * cacheDir/avatar_utente.jpeg, the file AppPreferences.avatar points at.
 */
class AvatarUploadCallback(val fragment: Fragment_edit_profilo) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val esito: Esito? = try {
            GsonBuilder().create().fromJson(jsonData, Esito::class.java)
        } catch (e: Exception) {
            null
        }
        if (esito?.esito == "1") {
            val bitmap = ImageCache.getInstance().retrieveBitmapFromCache("avatar_utente")
            if (bitmap != null) {
                try {
                    FileOutputStream(File(fragment.context.cacheDir, "avatar_utente.jpeg")).use {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(AvatarUploadRunnable(fragment, esito?.esito))
    }

    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(AvatarUploadRunnable(fragment, null))
    }
}
