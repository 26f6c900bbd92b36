// Stand-in for Google Maps' UiSettings (not available here): keeps the map's UI flags.
package com.google.android.gms.maps

class UiSettings internal constructor() {

    var isMyLocationButtonEnabled = true

    var isRotateGesturesEnabled = true
}
