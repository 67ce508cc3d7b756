package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager

import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.Apri

/**
 * Puts the schools on the map as clusters drawn by MarkerClusterScuoleRenderer. A tapped pin shows
 * name and place; a tap on its info window opens the school, a tap on a cluster zooms onto it.
 */
class ClusterRunnable(
    private val fragment: Fragment_attivita_scuole,
    private val elenco: List<Scuola>,
    private val map: GoogleMap
) : Runnable {
    override fun run() {
        if (fragment.clusterManager == null)
            fragment.clusterManager = ClusterManager<Scuola>(fragment.context, map)
        val clusterManager = fragment.clusterManager!!

        clusterManager.clearItems()
        clusterManager.addItems(elenco)
        clusterManager.renderer = MarkerClusterScuoleRenderer(fragment.context, map, clusterManager)
        // Re-cluster when the camera stops and route marker taps to the listeners below.
        map.setOnCameraIdleListener(clusterManager)
        map.setOnMarkerClickListener(clusterManager)

        clusterManager.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<Scuola> {
            override fun onClusterItemClick(item: Scuola): Boolean {
                val infoWindow = fragment.layoutInflater.inflate(R.layout.marker_info, null)
                map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                    override fun getInfoWindow(marker: Marker): View {
                        infoWindow.findViewById<TextView>(R.id.tx_infoWindowTitle).text = item.nome
                        infoWindow.findViewById<TextView>(R.id.tx_infoWindowContent).text =
                            item.region + " " + item.subregion
                        return infoWindow
                    }

                    override fun getInfoContents(marker: Marker): View? {
                        return null
                    }
                })
                map.setOnInfoWindowClickListener {
                    MainActivity.presetScuola = "scuola"
                    Apri(fragment.context).scuola(item.id)
                }
                // false keeps the default: centre on the marker and show its info window
                return false
            }
        })

        clusterManager.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<Scuola> {
            override fun onClusterClick(cluster: Cluster<Scuola>): Boolean {
                val bounds = LatLngBounds.builder()
                for (item in cluster.items) bounds.include(item.position)
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
                return true
            }
        })

        clusterManager.cluster()
        fragment.view?.findViewById<ProgressBar>(R.id.progress_bar_attivita_scuole)?.visibility = View.GONE
    }
}
