/*
 * Wraps a single Scuola result in the read-only property dati.
 */
package it.dalneren.lineapp.Model

class RicercaSingolaScuola(val dati: Scuola)
