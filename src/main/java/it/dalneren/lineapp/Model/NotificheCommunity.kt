/*
 * Wraps a read-only list of NotificaCommunity records in the reassignable field dati.
 */
package it.dalneren.lineapp.Model

class NotificheCommunity(
    var dati: List<NotificaCommunity>
)
