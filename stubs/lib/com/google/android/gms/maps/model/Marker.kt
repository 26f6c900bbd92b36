// Stand-in for Google Maps' Marker (not available here): a marker kept in its GoogleMap's list until
// removed.
package com.google.android.gms.maps.model

class Marker internal constructor(options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    val position: LatLng = options.position ?: throw IllegalArgumentException("no position set")
    val icon: BitmapDescriptor? = options.icon
    val title: String? = options.title
    val snippet: String? = options.snippet
    val isDraggable: Boolean = options.draggable

    var isInfoWindowShown = false
        private set

    fun showInfoWindow() {
        isInfoWindowShown = true
    }

    fun remove() {
        isInfoWindowShown = false
        onRemove(this)
    }
}
