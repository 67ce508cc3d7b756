/*
 * Shows a map in a dialog so the user can pan to a point, and hands that point to
 * CallBackSelezioneSpot when the button is tapped. When the map is ready, the camera opens on
 * MainActivity.location at zoom 5. An idle listener then stores the camera target in centerMap
 * each time the camera stops. Because the MapView is not managed for us, each fragment lifecycle
 * callback forwards the matching MapView call.
 */
package it.dalneren.lineapp.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng

import it.dalneren.lineapp.Interfacce.CallBackSelezioneSpot
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.R

class Fragment_seleziona_spot(var callBackSelezioneSpot: CallBackSelezioneSpot) :
    DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_seleziona_spot, container, false)
        view.findViewById<Button>(R.id.button_seleziona_spot).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                // Sends the target recorded at the last camera idle, not a value read at tap time;
                // before the map has loaded and its camera gone idle there is none to send.
                if (::centerMap.isInitialized) callBackSelezioneSpot.onDataReceived(centerMap)
                dismiss()
            }
        })

        return view
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * The MapView lifecycle is forwarded by hand (here and in the callbacks below), and onCreate
     * must run before getMapAsync.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<MapView>(R.id.mapView_seleziona_spot).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.mapView_seleziona_spot).onResume()
        requireView().findViewById<MapView>(R.id.mapView_seleziona_spot).getMapAsync(callback)
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapView_seleziona_spot).onResume()
    }

    override fun onPause() {
        // The MapView is paused before super, the reverse of the order used in onResume.
        requireView().findViewById<MapView>(R.id.mapView_seleziona_spot).onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The view still exists during onDestroyView, so requireView works here. The MapView is
        // destroyed before super tears the view down.
        requireView().findViewById<MapView>(R.id.mapView_seleziona_spot).onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // There may be no view when memory runs low, so the ?. calls then skip the MapView.
        view?.findViewById<MapView>(R.id.mapView_seleziona_spot)?.onLowMemory()
    }

    private val callback = object : OnMapReadyCallback {

        override fun onMapReady(map: GoogleMap) {
            // Strips the brackets, splits on the comma, and reads latitude then longitude, so
            // "[45.0,9.2]" gives LatLng(45.0, 9.2). A value with no comma throws
            // IndexOutOfBoundsException, and a non-number throws NumberFormatException.
            val myLatLng = LatLng(
                MainActivity.location.replace("[", "").replace("]", "").split(",")[0].toDouble(),
                MainActivity.location.replace("[", "").replace("]", "").split(",")[1].toDouble()
            )

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 5f))
            // Replaces the stored point after each pan or zoom settles, so the button always sends
            // the latest settled target.
            map.setOnCameraIdleListener { centerMap = map.cameraPosition.target }
        }
    }

    /**
     * Written only by the idle listener above.
     */
    private lateinit var centerMap : LatLng
}
