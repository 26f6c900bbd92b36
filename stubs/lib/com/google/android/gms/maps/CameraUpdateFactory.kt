// Stand-in for Google Maps' CameraUpdateFactory (not available here): makes the CameraUpdates that
// GoogleMap applies to its camera. There is no map view to fit, so a bounds update centres the camera
// on the bounds and keeps the zoom.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object CameraUpdateFactory {

    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)

    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate =
        CameraUpdate(cameraPosition.target, cameraPosition.zoom)

    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate(bounds.center, null)
}
