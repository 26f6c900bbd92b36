// Stand-in for Google Maps' CameraPosition (not available here): the point the camera looks at and
// its zoom level.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float) {

    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f

        fun target(target: LatLng): Builder {
            this.target = target
            return this
        }

        fun zoom(zoom: Float): Builder {
            this.zoom = zoom
            return this
        }

        fun build(): CameraPosition = CameraPosition(target, zoom)
    }
}
