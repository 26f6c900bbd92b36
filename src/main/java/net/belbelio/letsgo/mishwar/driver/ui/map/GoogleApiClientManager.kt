/*
 * Owns a Google Play services client for the location API and reports its connection events. The
 * client is built when the object is constructed. connect() starts an asynchronous connection,
 * onConnected then hands control to DeviceLocationManager, and a failure only shows a toast.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.content.Context
import android.location.Location
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import org.jetbrains.anko.toast

class GoogleApiClientManager(val context: Context, val locationManager: DeviceLocationManager) : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        context.toast("Failed to get your location. Try again later.")
    }

    override fun onConnected(bundle: Bundle?) {
        locationManager.onGoogleApiClientConnected()
    }

    val googleApiClient = GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(
        LocationServices.API).build()


    fun connect() {
        googleApiClient.connect()
    }

    fun disconnect() {
        googleApiClient.disconnect()

    }

    /**
     * Needs a connected client, so call it only after onConnected; the result is null when no
     * recent location is known.
     */
    fun getLastLocation(): Location? = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)

}
