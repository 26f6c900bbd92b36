// Stand-in for Google Maps' LatLngBounds (not available here): the smallest box around the points
// included in its Builder.
package com.google.android.gms.maps.model

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(point: LatLng): Builder {
            points.add(point)
            return this
        }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(
                LatLng(points.map { it.latitude }.min()!!, points.map { it.longitude }.min()!!),
                LatLng(points.map { it.latitude }.max()!!, points.map { it.longitude }.max()!!)
            )
        }
    }
}
