/*
 * Tells whether a Media path points to an image or a video.
 */
package it.dalneren.lineapp.Fragments

enum class TipoFile {
    IMMAGINE, VIDEO
}
