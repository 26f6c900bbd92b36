// Stand-in for Google Maps' GoogleMap (not available here): nothing is drawn; it keeps markers,
// polylines, padding, camera position and UI flags in memory.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap {
    private val markerList = ArrayList<Marker>()
    private val polylineList = ArrayList<Polyline>()

    val markers: List<Marker>
        get() = markerList

    val polylines: List<Polyline>
        get() = polylineList

    /** left, top, right, bottom, as last set by setPadding. */
    var padding = listOf(0, 0, 0, 0)
        private set

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set

    var isMyLocationEnabled = false

    val uiSettings = UiSettings()

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = listOf(left, top, right, bottom)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
    }

    /** No animation here: the camera is at its new position at once. */
    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options) { markerList.remove(it) }
        markerList.add(marker)
        return marker
    }

    fun addPolyline(options: PolylineOptions): Polyline {
        val polyline = Polyline(options) { polylineList.remove(it) }
        polylineList.add(polyline)
        return polyline
    }

    /** There is nothing to render, so the map counts as loaded and the callback runs at once. */
    fun setOnMapLoadedCallback(callback: () -> Unit) {
        callback()
    }
}
