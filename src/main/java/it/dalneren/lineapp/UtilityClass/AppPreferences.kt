/*
 * Keeps the user's profile and session values in one private SharedPreferences file, and exposes
 * each value as a String property. Each key is a Pair holding the key name and a default value.
 * Getters read through getString and fall back first to that default and then to an empty string.
 * Setters go through the private edit extension, which writes with apply. init must run before any
 * property is used, because preferences is lateinit and reading it earlier throws
 * UninitializedPropertyAccessException.
 */
package it.dalneren.lineapp.UtilityClass

import android.content.Context
import android.content.SharedPreferences

/**
 * Questo Object permette di memorizzare in modo persistente i dati del profilo dell'utente.
 */
object AppPreferences {
    private const val NAME = "lineApp"
    /**
     * MODE_PRIVATE limits access to this file to the calling app.
     */
    private const val MODE = Context.MODE_PRIVATE
    private lateinit var preferences: SharedPreferences


    /**
     * first is the stored key and second is the default; all keys here default to an empty string,
     * so an unset value and a value saved as "" read the same.
     */
    private val UID = Pair("uid", "")
    private val TOKEN = Pair("token", "")
    private val EMAIL = Pair("email", "")
    private val AVATAR = Pair("avatar", "")
    private val NOME_UTENTE = Pair("nome", "")
    private val ID_SCUOLA = Pair("id_scuola", "")
    private val NOME_SCUOLA = Pair("nome_scuola", "")
    private val LOGO_SCUOLA = Pair("logo_scuola", "")
    private val PRIVACY = Pair("privacy", "")
    private val FLAG_COACH = Pair("flag_coach", "")
    private val EXTERNAL_TOKEN = Pair("external_token", "")
    private val NOTIFICHE_NON_LETTE = Pair("notifiche_non_lette", "") //conserva informazione se l'utente ha delle notifiche non letta


    /**
     * Utilizzare  AppPreferences.init(this) per istazializzare la classe
     */
    fun init(context: Context) {
        // Calling init again with the same name gives back the same underlying preferences file,
        // so values saved earlier are kept.
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    /**
     * Permette di modificare il processo di memorizzazione
     */
    private fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        // This calls the no-argument member edit(), not the extension, because a member beats an
        // extension with a matching signature; calls that pass a lambda reach the extension
        // instead.
        val editor = edit()
        operation(editor)
        // apply updates memory at once and writes to disk in the background, giving no success
        // result, unlike commit.
        editor.apply()
    }

    /**
     * Example: before any login, getString returns the "" default, so uid reads "" and never null.
     */
    var  uid: String
        get() = preferences.getString(UID.first,UID.second) ?:""
        set(value){
            preferences.edit {
                it.putString(UID.first,value)
            }
        }

    var  token: String
        get() = preferences.getString(TOKEN.first,TOKEN.second) ?:""
        set(value){
            preferences.edit {
                it.putString(TOKEN.first,value)
            }
        }

    var  email: String
        get() = preferences.getString(EMAIL.first,EMAIL.second) ?:""
        set(value){
            preferences.edit {
                it.putString(EMAIL.first,value)
            }
        }

    var avatar:String
        get() = preferences.getString(AVATAR.first,AVATAR.second) ?:""
        set(value) {
            preferences.edit { it.putString(AVATAR.first, value) }
        }


    var nome_utente:String
        get() = preferences.getString(NOME_UTENTE.first,NOME_UTENTE.second) ?:""
        set(value) {
            preferences.edit { it.putString(NOME_UTENTE.first, value) }
        }

    var id_scuola:String
        get() = preferences.getString(ID_SCUOLA.first,ID_SCUOLA.second) ?:""
        set(value) {
            preferences.edit { it.putString(ID_SCUOLA.first, value) }
        }


    var nome_scuola:String
        get() = preferences.getString(NOME_SCUOLA.first,NOME_SCUOLA.second) ?:""
        set(value) {
            preferences.edit { it.putString(NOME_SCUOLA.first, value) }
        }


    var logo_scuola:String
        get() = preferences.getString(LOGO_SCUOLA.first,LOGO_SCUOLA.second) ?:""
        set(value) {
            preferences.edit { it.putString(LOGO_SCUOLA.first, value) }
        }


    var privacy:String
        get() = preferences.getString(PRIVACY.first,PRIVACY.second) ?:""
        set(value) {
            preferences.edit { it.putString(PRIVACY.first, value) }
        }

    /**
     * The coach flag is kept as text, so callers must compare strings rather than booleans.
     */
    var  flag_coach: String
        get() = preferences.getString(FLAG_COACH.first,FLAG_COACH.second) ?:""
        set(value){
            preferences.edit {
                it.putString(FLAG_COACH.first,value)
            }
        }

    var  external_token: String
        get() = preferences.getString(EXTERNAL_TOKEN.first,EXTERNAL_TOKEN.second) ?:""
        set(value){
            preferences.edit {
                it.putString(EXTERNAL_TOKEN.first,value)
            }
        }

    var  notifiche_non_lette: String
        get() = preferences.getString(NOTIFICHE_NON_LETTE.first,NOTIFICHE_NON_LETTE.second) ?:""
        set(value){
            preferences.edit {
                it.putString(NOTIFICHE_NON_LETTE.first,value)
            }
        }



}
