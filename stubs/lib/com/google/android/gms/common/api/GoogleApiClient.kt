// Stand-in for Google Play services' GoogleApiClient (not available here): there is no Play services
// app to bind to, so connect() connects at once and tells the connection callbacks; disconnect()
// drops the location updates requested through this client.
package com.google.android.gms.common.api

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult

class GoogleApiClient private constructor(
    internal val context: Context,
    private val connectionCallbacks: List<ConnectionCallbacks>
) {

    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(connectionResult: ConnectionResult)
    }

    var isConnected = false
        private set

    /** Android location listeners registered for FusedLocationApi.requestLocationUpdates. */
    internal val locationListeners = ArrayList<LocationListener>()

    internal val locationManager: LocationManager?
        get() = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    fun connect() {
        if (isConnected) return
        isConnected = true
        connectionCallbacks.forEach { it.onConnected(null) }
    }

    fun disconnect() {
        isConnected = false
        val manager = locationManager
        locationListeners.forEach { manager?.removeUpdates(it) }
        locationListeners.clear()
    }

    class Builder(private val context: Context) {
        private val connectionCallbacks = ArrayList<ConnectionCallbacks>()

        fun addConnectionCallbacks(callbacks: ConnectionCallbacks): Builder {
            connectionCallbacks.add(callbacks)
            return this
        }

        /** Accepted for the call form only: connecting here never fails. */
        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener): Builder = this

        /** Every API is served by this stand-in, so nothing needs recording. */
        fun addApi(api: Api): Builder = this

        fun build(): GoogleApiClient = GoogleApiClient(context, ArrayList(connectionCallbacks))
    }
}
