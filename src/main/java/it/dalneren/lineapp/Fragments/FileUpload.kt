package it.dalneren.lineapp.Fragments

import android.graphics.Bitmap

/**
 * Generated equals compares the ByteArray stream by reference, not by its content.
 */
data class FileUpload(var idFoto : String,
                      var idPost : String,
                      var tipo:TipoFile,
                      var stream:ByteArray?,
                      var thumb : Bitmap?,
                      var nuovo:Boolean,
                      var videoPath:String)
