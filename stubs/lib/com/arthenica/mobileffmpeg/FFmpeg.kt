// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg (not served here): only execute, which copies the input to the output.
package com.arthenica.mobileffmpeg

import java.io.File

/**
 * Reads the command line the app builds ("-i <input> <options> <output>") and leaves a playable
 * file at the output path: a plain copy of the input, no re-encoding. Paths must contain no spaces,
 * as in the app's cache paths. Returns 0 on success, 1 otherwise, like the real call.
 */
object FFmpeg {

    @JvmStatic
    fun execute(command: String): Int {
        val argomenti = command.trim().split(Regex("\\s+"))
        val posizioneInput = argomenti.indexOf("-i")
        if (posizioneInput < 0 || posizioneInput + 1 >= argomenti.size - 1) return 1
        val input = File(argomenti[posizioneInput + 1])
        val output = File(argomenti.last())
        if (!input.isFile) return 1
        output.parentFile?.mkdirs()
        input.copyTo(output, overwrite = true)
        return 0
    }
}
