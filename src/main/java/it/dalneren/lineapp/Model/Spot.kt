/*
 * Holds a spot's data, mostly as strings, and feeds it to map marker clustering through
 * ClusterItem. The position comes from parsing the latitude and longitude strings, the title is
 * the id, and the snippet is the name plus the country. A spot can also be turned into a Scuola
 * that reuses its id, name, coordinates, place, logo, flags and favourite counters.
 */
package it.dalneren.lineapp.Model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class Spot(
    val id: String,
    val nome: String,
    val country: String,
    val region: String,
    val subregion: String,
    val is_locked: String,
    val latitudine: String,
    val longitudine: String,
    val meteo_altezza_onda: String,
    val onda_surfabile_min: String,
    val onda_surfabile_max: String,
    val giudizio: String,
    var flag_preferito: String,
    val distanza: String,
    var count_followers: String,
    val tipologia: String,
    val dir_mareggiata: String,
    val dir_vento: String,
    val tipo_onda: String,
    val numero_segnalazioni: String,
    val numero_previsioni: String,
    val rating: String,
    val bottom_types: String,
    val experience_id: String,
    val flag_owner: Boolean,
    var alert: Boolean,
    val richieste_segnalazioni: String,
    var count_preferiti: Int,
    val logo: String,
    val flag_federazione: Int,
    val flag_adaptive: Int,
    val scuole_figlie: List<Scuola>,
    val dati_bacheca: List<BachecaInizio>,
    val flag_scuola: String,
    val logo_scuola: String,
    val webcam: String


) : ClusterItem {

    override fun getSnippet(): String {
        return nome + " " + country
    }

    override fun getTitle(): String {
        return (id)
    }

    override fun getPosition(): LatLng {
        return LatLng(latitudine.toDouble(), longitudine.toDouble())
    }

    /**
     * Equality is by reference only, so two Spot objects with the same id still compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        return false
    }

    fun toScuola(): Scuola {
        // Fields a Spot lacks are filled with fixed "0", "1", empty-string, false and zero values,
        // an empty Membro list and null.
        return Scuola(
            id,
            nome,
            nome,
            latitudine,
            longitudine,
            "0",
            "0",
            "1",
            country,
            region,
            subregion,
            logo,
            logo,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            flag_federazione,
            flag_adaptive,
            0,
            0,
            "0",
            "",
            "",
            "0",
            count_preferiti,
            flag_preferito,
            flag_owner,
            false,
            false,
            "",
            ArrayList<Membro>(),
            null
        )
    }
}
