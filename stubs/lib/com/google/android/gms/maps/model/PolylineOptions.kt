// Stand-in for Google Maps' PolylineOptions (not available here): the points, width and color of a
// line. Plain fields only, so it round-trips through Gson.
package com.google.android.gms.maps.model

class PolylineOptions {
    private val pointList = ArrayList<LatLng>()
    var width = 10f
        private set
    var color = 0xff000000.toInt()
        private set

    val points: List<LatLng>
        get() = pointList

    fun add(point: LatLng): PolylineOptions {
        pointList.add(point)
        return this
    }

    fun width(width: Float): PolylineOptions {
        this.width = width
        return this
    }

    fun color(color: Int): PolylineOptions {
        this.color = color
        return this
    }
}
