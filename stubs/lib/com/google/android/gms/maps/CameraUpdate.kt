// Stand-in for Google Maps' CameraUpdate (not available here): a camera move, given as the new target
// and, when it changes, the new zoom.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(private val target: LatLng, private val zoom: Float?) {

    internal fun applyTo(current: CameraPosition): CameraPosition = CameraPosition(target, zoom ?: current.zoom)
}
