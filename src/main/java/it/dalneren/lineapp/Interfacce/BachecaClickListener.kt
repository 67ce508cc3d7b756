/*
 * Callback contract with six methods: five receive a Bacheca, and apriLink receives a string;
 * apriProfilo's two ids may both be null.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.Bacheca

interface BachecaClickListener {
    fun apriImmagine(bacheca: Bacheca)
    fun apriCommenti(bacheca: Bacheca)
    fun apriProfilo(idUtente:String?,idScuola:String?)
    fun apriPopup(bacheca: Bacheca)
    fun apriLike(bacheca: Bacheca)
    fun apriLink(link:String)
}
