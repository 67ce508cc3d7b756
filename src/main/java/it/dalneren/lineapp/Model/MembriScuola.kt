/*
 * Wraps the list of Membro entries in the mutable membri_scuola field.
 */
package it.dalneren.lineapp.Model

class MembriScuola (var membri_scuola: List<Membro>) {


}
