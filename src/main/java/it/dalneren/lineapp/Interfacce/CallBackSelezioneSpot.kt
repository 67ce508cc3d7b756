/*
 * Single-method callback that delivers a Google Maps LatLng coordinate to the implementer.
 */
package it.dalneren.lineapp.Interfacce

import com.google.android.gms.maps.model.LatLng

interface CallBackSelezioneSpot {
    fun onDataReceived(latlng: LatLng)
}
