package net.belbelio.letsgo.mishwar.driver.ui.map

import android.content.Context
import android.location.Location

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng

class DeviceLocationManager(val context: Context, val locationPermissionManager: LocationPermissionManager, val deviceLocationEnabler: DeviceLocationEnabler) {

    /**
     * Passes this before locationRequest is built, so the client manager must not read
     * locationRequest during construction.
     */
    val apiClientManager = GoogleApiClientManager(context, this)
    val locationRequest = buildLocationRequest()
    private var currentLocation: LatLng? = null

    private fun buildLocationRequest(): LocationRequest {
        // Asks for an update every 1000 ms, accepting ones as often as every 500 ms.
        return LocationRequest()
                .setInterval(1000)
                .setFastestInterval(500)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }


    fun onGoogleApiClientConnected() {
        withPermissionAndGpsEnabled {
            requestLocationUpdates()
            // Seeds currentLocation with the last known fix until the first update arrives.
            currentLocation = getLastLocation()
        }
    }

    private fun getLastLocation(): LatLng? {

        // Returns null when no last location is known.
        val latitude = apiClientManager.getLastLocation()?.latitude ?: return null
        val longitude = apiClientManager.getLastLocation()?.longitude ?: return null
        return LatLng(latitude, longitude)
    }

    private fun requestLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                apiClientManager.googleApiClient, locationRequest
        ) { location -> onLocationChanged(location) }
    }

    private fun onLocationChanged(location: Location) {
        currentLocation = LatLng(location.latitude, location.longitude)
    }


    /**
     *
     * Passes the current location, or the last known one if no update has arrived yet, to onLocationReturned
     * once the location permission is granted and the device location is enabled
     *
     */
    fun getLocation(onLocationReturned: (LatLng?) -> Unit) {

        withPermissionAndGpsEnabled {
            // Falls back to the last known fix when no update has arrived, and may still pass
            // null.
            onLocationReturned(currentLocation ?: getLastLocation())

        }
    }

    /**
     *
     * this function will check for the device location permission and device's Gps, if there is some issue,
     * it will fix first then execute the function.
     *
     */
    private fun withPermissionAndGpsEnabled(toBeInvoked: () -> Unit) {
        if (!locationPermissionManager.locationPermissionGranted())
            // Retries the whole check once permission is granted, so the settings check still runs
            // afterwards.
            locationPermissionManager.withLocationPermission { withPermissionAndGpsEnabled(toBeInvoked) }
        else deviceLocationEnabler.enableDeviceLocation(this, toBeInvoked)
    }

    fun connect() {
        apiClientManager.connect()
    }

    fun disconnect() {
        apiClientManager.disconnect()
    }

}
