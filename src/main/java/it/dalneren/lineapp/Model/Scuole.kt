package it.dalneren.lineapp.Model

// Lista contenente le scuole con cui gestire la Mappa
class Scuole(val esito: Int, val sections: List<Scuola>, val locale: List<Scuola>, val spots: List<Scuola>, val mappa: List<Scuola>, val dati: List<Scuola>, val zoom: Int, val latitudine_center: String, val longitudine_center: String)
