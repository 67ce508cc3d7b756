package it.dalneren.lineapp.Adapter

/**
 * Four distinct codes; keep the values unique.
 */
private const val TIPO_NEWS_POST: Int = 0
private const val TIPO_NEWS_SEGNALAZIONE:Int = 1
private const val TIPO_NEWS_ADS:Int = 2
private const val TIPO_PREVISIONE:Int = 3
