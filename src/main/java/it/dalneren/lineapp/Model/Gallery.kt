package it.dalneren.lineapp.Model

/**
 * Holder whose only field is the list of Foto entries.
 */
class Gallery(val gallery:List<Foto>) {
}
