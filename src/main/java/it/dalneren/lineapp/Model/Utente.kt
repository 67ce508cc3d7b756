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
{}
