package it.dalneren.lineapp.Fragments

/**
 * pathThumb may be null, and tipo tells whether path is an image or a video. ordine is the place of
 * the media in its post (the viewer sorts by it).
 */
data class Media(var path: String, var pathThumb: String? , var tipo: TipoFile, var ordine: Int = 0)
