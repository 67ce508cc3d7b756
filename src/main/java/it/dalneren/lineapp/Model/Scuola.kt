/*
 * Holds one school's data and lets the maps clustering library place it as a ClusterItem, turning
 * its string coordinates into a position and building the title and snippet from its fields.
 */
package it.dalneren.lineapp.Model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class Scuola(val id: String, var nome: String, var nome_scuola: String, val latitudine: String, val longitudine: String, val numero_segnalazioni: String, val numero_previsioni: String, val flag_scuola: String, val country: String, val region: String, val subregion: String, val logo: String, val logo_scuola: String, var tel1: String, var tel2: String, var indirizzo1: String, var cap1: String, var indirizzo2: String, var email: String, var website: String, val link_facebook: String, val link_instagram: String, val link_twitter: String, var flag_federazione: Int, var flag_adaptive: Int, var flag_bacheca_aperta: Int, var flag_accetta_membri: Int, var tipologia: String, var attivita: String, var frase_presentazione: String, val richieste_segnalazioni: String, var count_preferiti: Int, var flag_preferito: String, val flag_owner_scuola: Boolean, val flag_admin_scuola: Boolean, val flag_post_scuola: Boolean, val distanza: String, var membri_scuola: MutableList<Membro>, val home_spot: Spot?) : ClusterItem {

    /**
     * For example, nome "Alpha" and country "IT" give "Alpha IT".
     */
    override fun getSnippet(): String = nome + " " + country

    /**
     * The title carries the id rather than a display name.
     */
    override fun getTitle(): String = id

    override fun getPosition(): LatLng {

            // Both strings are parsed on each call, and a non-numeric latitude or longitude throws
            // NumberFormatException.
            return LatLng(java.lang.Double.parseDouble(latitudine), java.lang.Double.parseDouble(longitudine))

    }

    override fun equals(other: Any?): Boolean {

        // Equality is by reference, so two objects with identical fields still compare unequal.
        return this === other

    }

}
