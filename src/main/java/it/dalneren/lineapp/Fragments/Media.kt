package it.dalneren.lineapp.Fragments

/**
 * pathThumb may be null, and tipo tells whether path is an image or a video.
 */
data class Media(var path: String, var pathThumb: String? , var tipo: TipoFile)
