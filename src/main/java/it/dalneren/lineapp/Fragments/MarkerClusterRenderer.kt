/*
 * Draws Spot items on a Google Map with the maps-utils cluster manager. Each single marker uses
 * the default pin tinted azure. Nearby spots are merged into one cluster only when there are at
 * least five. Every cluster gets the same fixed colour, whatever its size.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.graphics.Color

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import it.dalneren.lineapp.Model.Spot

class MarkerClusterRenderer<T : Spot>(defaultContext:Context?, googleMap:GoogleMap?, clusterManager:ClusterManager<T>?) : DefaultClusterRenderer<T>(defaultContext, googleMap, clusterManager) {

    override fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions)
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))

    }

    override fun shouldRenderAsCluster(cluster: Cluster<T>): Boolean {
        // For example, 4 close spots stay as four pins, while 5 become one cluster.
        return cluster.size >= 5
    }

    override fun getColor(clusterSize: Int): Int {
        // clusterSize is ignored, so a cluster of 5 and one of 500 look the same.
        return Color.parseColor("#00b0f0")
    }
}
