// Stand-in for Google Play services' LocationServices (not available here): the fused location and
// settings APIs are served from Android's own LocationManager (GPS provider), which Robolectric lets a
// test set.
package com.google.android.gms.location

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status

object LocationServices {
    val API = Api("LocationServices.API")
    val FusedLocationApi = FusedLocationProviderApi()
    val SettingsApi = SettingsApi()
}

class FusedLocationProviderApi internal constructor() {

    /** The GPS provider's last known location; null when there is none or permission is missing. */
    fun getLastLocation(client: GoogleApiClient): Location? {
        return try {
            client.locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * Registers with the GPS provider on the main looper, forwarding each location to listener, and
     * hands over the last known location at once if there is one. The updates stop on
     * client.disconnect(). Throws SecurityException without the location permission.
     */
    fun requestLocationUpdates(client: GoogleApiClient, request: LocationRequest, listener: LocationListener) {
        val manager = client.locationManager ?: return
        val androidListener = object : android.location.LocationListener {
            override fun onLocationChanged(location: Location) {
                listener.onLocationChanged(location)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

            override fun onProviderEnabled(provider: String?) {}

            override fun onProviderDisabled(provider: String?) {}
        }
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, androidListener, Looper.getMainLooper()
        )
        client.locationListeners.add(androidListener)
        getLastLocation(client)?.let { listener.onLocationChanged(it) }
    }

    /** Lambda form of requestLocationUpdates. */
    fun requestLocationUpdates(client: GoogleApiClient, request: LocationRequest, listener: (Location) -> Unit) {
        requestLocationUpdates(client, request, object : LocationListener {
            override fun onLocationChanged(location: Location) {
                listener(location)
            }
        })
    }
}

class SettingsApi internal constructor() {

    /**
     * SUCCESS when the GPS provider is on; otherwise RESOLUTION_REQUIRED with the system location
     * settings screen as resolution. SETTINGS_CHANGE_UNAVAILABLE when the device has no location
     * service.
     */
    fun checkLocationSettings(
        client: GoogleApiClient,
        request: LocationSettingsRequest
    ): PendingResult<LocationSettingsResult> {
        val manager = client.locationManager
        val status = when {
            manager == null -> Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> Status(LocationSettingsStatusCodes.SUCCESS)
            else -> Status(
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            )
        }
        return PendingResult(LocationSettingsResult(status))
    }
}
