// Stand-in for Google Maps' Polyline (not available here): a line kept in its GoogleMap's list until
// removed.
package com.google.android.gms.maps.model

class Polyline internal constructor(options: PolylineOptions, private val onRemove: (Polyline) -> Unit) {
    val points: List<LatLng> = ArrayList(options.points)
    val width: Float = options.width
    val color: Int = options.color

    fun remove() {
        onRemove(this)
    }
}
