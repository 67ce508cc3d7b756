/*
 * Holds twelve mutable String settings; as a data class it gets value-based equals, hashCode,
 * toString and copy over all twelve.
 */
package it.dalneren.lineapp.Model

public data class SettingsDash(
    var onde: String,
    var vento: String,
    var temp: String,
    var dist: String,
    var post_spot: String,
    var like_spot: String,
    var commenti_post: String,
    var like_post: String,
    var user_follow: String,
    var meteo_seguiti: String,
    var meteo_vicini: String,
    var livello_surf: String


)
