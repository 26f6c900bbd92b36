// Stand-in for Google Maps' LatLng (not available here): a latitude/longitude pair in degrees, with
// plain Double fields so Gson can store and read it.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
