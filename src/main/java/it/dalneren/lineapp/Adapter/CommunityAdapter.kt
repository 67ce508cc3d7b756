package it.dalneren.lineapp.Adapter

/**
 * View type codes for the community feed, one per item kind. They must stay distinct.
 */
private const val TIPO_NEWS_POST = 0
private const val TIPO_NEWS_SEGNALAZIONE = 1
private const val TIPO_NEWS_ADS = 2
private const val TIPO_NEWS_PREVISIONE = 3
