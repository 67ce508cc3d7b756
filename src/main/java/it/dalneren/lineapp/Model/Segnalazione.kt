/*
 * Holds one Segnalazione record as a plain mutable container with no logic. Every property is a
 * var set through the primary constructor, and none has a default, so all of them must be supplied
 * when an instance is created.
 */
package it.dalneren.lineapp.Model

/**
 * Only qty_vento and tipo_vento accept null. Most values are String, flag_previsione is Boolean
 * and the last four are Int. It is not a data class, so equality is by identity.
 */
class Segnalazione(
    var id_segnalazione :String,
    var id_spot: String,
    var id_utente: String,
    var datatempo: String,
    var datatempo_ampm: String,
    var testo: String,
    var foto: String,
    var img_ratio: String,
    var video: String,
    var thumb_video: String,
    var thumb_video_ratio: String,
    var altezza_onda: String,
    var qty_vento: String?,
    var quality_onda: String,
    var tipo_vento: String?,
    var affollamento: String,
    var nome_spot: String,
    var nome_utente: String,
    var immagine_utente: String,
    var pubblicacome_id_scuola: String,
    var livello_surf: String,
    var flag_coach: String,
    var flag_previsione: Boolean,
    var id_previsione: String,
    var p_giorno: String,
    var p_mareggiata: String,
    var p_vento: String,
    var p_periodo: String,
    var count_like: Int,
    var numero_commenti: Int,
    var flag_like_utente: Int,
    var tipo_ambassador: Int
)
