/*
 * Holds one comment as mutable properties; every field is a non-null String except the Boolean
 * fk_scuola and the nullable nome_scuola and logo_scuola.
 */
package it.dalneren.lineapp.Model

class Commento (
    var id_comments            : String,
    var id_parent              :String,
    var datatempo              :String,
    var id_utente_owner        :String,
    var testo                  :String,
    var immagine_utente        : String,
    var nominativo_utente      :String,
    var flag_coach             :String,
    var pubblicacome_id_scuola :String,
    var fk_scuola              : Boolean,
    var nome_scuola            :String?,
    var logo_scuola            :String?,
    var id_spot: String
)
{
    /**
     * Prints only id_comments and testo joined by two spaces, so id "7" and testo "ciao" give "7
     * ciao".
     */
    override fun toString(): String {
        return "${this.id_comments}  ${this.testo}"
    }
}
