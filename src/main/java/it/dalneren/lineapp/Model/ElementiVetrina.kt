/*
 * Wraps a reassignable list of Vetrina under the vetrina property.
 */
package it.dalneren.lineapp.Model

class ElementiVetrina (
    var vetrina: List<Vetrina>
)
