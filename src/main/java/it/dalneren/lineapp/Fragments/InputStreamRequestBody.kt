/*
 * Streams the content behind a content Uri into an OkHttp request through ContentResolver, without
 * loading it into memory. writeTo opens a new stream on every call and closes it after copying. If
 * the resolver returns null, it throws IOException.
 */
package it.dalneren.lineapp.Fragments

import android.content.ContentResolver
import android.net.Uri

import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.source

class InputStreamRequestBody(
    private val contentType: MediaType,
    private val contentResolver: ContentResolver,
    private val uri: Uri
) : RequestBody() {
    override fun contentType(): MediaType {
        return contentType
    }

    override fun contentLength(): Long {
        return -1 // avoid sending content length header
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        contentResolver.openInputStream(uri)?.use { source -> sink.writeAll(source.source()) }
            ?: throw IOException("Could not open $uri")
    }
}
