// Stand-in for Google Maps' MarkerOptions (not available here): collects a marker's position, icon,
// texts and draggable flag for GoogleMap.addMarker.
package com.google.android.gms.maps.model

class MarkerOptions {
    /**
     * Google Maps' MarkerOptions exposes these values through public getters, but here only code
     * in the same module can read them.
     */
    internal var position: LatLng? = null
        private set
    internal var icon: BitmapDescriptor? = null
        private set
    internal var title: String? = null
        private set
    internal var snippet: String? = null
        private set
    internal var draggable = false
        private set

    fun position(position: LatLng): MarkerOptions {
        this.position = position
        return this
    }

    fun icon(icon: BitmapDescriptor): MarkerOptions {
        this.icon = icon
        return this
    }

    fun title(title: String?): MarkerOptions {
        this.title = title
        return this
    }

    fun snippet(snippet: String?): MarkerOptions {
        this.snippet = snippet
        return this
    }

    fun draggable(draggable: Boolean): MarkerOptions {
        this.draggable = draggable
        return this
    }
}
