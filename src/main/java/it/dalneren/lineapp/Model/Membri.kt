/*
 * Wraps a single MembriScuola in the mutable dati field, adding nothing.
 */
package it.dalneren.lineapp.Model

class Membri (var dati: MembriScuola) {


}
