// Stand-in for Google Maps' OnMapReadyCallback (not available here): receives the GoogleMap from
// SupportMapFragment.getMapAsync.
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
