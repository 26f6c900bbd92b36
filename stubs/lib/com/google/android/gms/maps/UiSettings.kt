// Stand-in for Google Maps' UiSettings (not available here): keeps the map's UI flags. Each flag is
// both a property and a setX function, as the callers use both forms.
package com.google.android.gms.maps

class UiSettings internal constructor() {

    var isMyLocationButtonEnabled = true
        @JvmName("assignMyLocationButtonEnabled") set

    var isRotateGesturesEnabled = true
        @JvmName("assignRotateGesturesEnabled") set

    fun setMyLocationButtonEnabled(enabled: Boolean) {
        isMyLocationButtonEnabled = enabled
    }

    fun setRotateGesturesEnabled(enabled: Boolean) {
        isRotateGesturesEnabled = enabled
    }
}
