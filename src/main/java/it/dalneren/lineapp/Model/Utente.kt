package it.dalneren.lineapp.Model

/**
 * A plain class, so two instances compare by reference rather than by field values. Only the home
 * spot id and name may be null. Counts such as followers and followings are kept as strings.
 */
class Utente (

    val id_utente : String,
    val email :String,
    var nome : String,
    var cognome : String,
    val nikname : String,
    var immagine : String,
    var livello_surf : String,
    val lingua_preferita : String,
    var iso_nazione : String,
    var nazione : String,
    val id_home_spot :Int?,
    val nome_home_spot : String?,
    val link_facebook : String,
    val link_instagram : String,
    val link_twitter : String,
    val numero_segnalazioni : String,
    val tipo_ambassador : String,
    val numero_risposte_richieste : String,
    val numero_previsioni : String,
    var flag_coach : String,
    val immagine_diploma : String,
    var seguito : Int ,
    val uid:String,
    val token:String,
    val arr_admin_scuole : List<Scuola> , //array scuole in amministrazione
    val arr_grant_scuole : List<Scuola>,  // array scuole in permesso
    val arr_preferiti       : Preferiti,
    val flag_adim_scuola   : Boolean,
    val numero_followers   : String,
    val numero_following   : String,
    var frase_presentazione : String,
    var external_token : String

)
{
    /**
     * An empty user, to be filled by findData.
     */
    constructor() : this("", "", "", "", "", "", "", "", "", "", null, null, "", "", "", "", "", "", "", "", "", 0, "", "",
        listOf(), listOf(), Preferiti(listOf(), listOf(), listOf()), false, "", "", "", "")

    /**
     * Fills this user from the org.json "data" object of getutenteprofilo. Gson reads it as it
     * reads dati_utente elsewhere; every field is then copied here, the read-only ones too (as
     * Gson itself sets them). A key missing from the answer keeps the empty value.
     */
    fun findData(json: org.json.JSONObject) {
        val letto = com.google.gson.Gson().fromJson(json.toString(), Utente::class.java)
        for (campo in Utente::class.java.declaredFields) {
            if (java.lang.reflect.Modifier.isStatic(campo.modifiers)) continue
            campo.isAccessible = true
            campo.get(letto)?.let { campo.set(this, it) }
        }
    }
}
