/*
 * Callback contract with eight methods: four take a News, and three of those also take an Int
 * tipo. Three take a single string, and apriProfilo takes two nullable ids.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.News

interface CommunityClickListener {
    fun apriImmagine(news: News, tipo: Int)
    fun apriCommenti(news: News, tipo: Int)
    fun apriProfilo(idUtente:String?,idScuola:String?)
    fun apriLike(news: News, tipo: Int)
    fun cancella(news: News)
    fun apriSpot(id:String)
    fun apriScuola(id: String)
    fun apriLink(link:String)
}
