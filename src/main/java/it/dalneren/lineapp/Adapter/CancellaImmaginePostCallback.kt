package it.dalneren.lineapp.Adapter

import android.os.Handler
import android.os.Looper

import it.dalneren.lineapp.Fragments.FileUpload

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer to the delete of a medium stored with a post (AddedImageAdapter). The body is not read:
 * an HTTP success removes the medium, anything else shows an error toast.
 */
class CancellaImmaginePostCallback(val adapter: AddedImageAdapter, val fileUpload: FileUpload) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val riuscito = response.isSuccessful
        response.close()
        Handler(Looper.getMainLooper()).post(CancellaImmaginePostRunnable(this, riuscito))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(CancellaImmaginePostRunnable(this, false))
    }
}
