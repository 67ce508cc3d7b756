/*
 * Groups a Commenti list and a Segnalazione list in one mutable container with no logic.
 */
package it.dalneren.lineapp.Model

class SegnalazioneGallery(
    var commenti:List<Commenti>,
    var segnalazione:List<Segnalazione>
    )
