/*
 * Wraps a Kotlin lambda as a Play Services LocationListener, passing each location update to it.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.location.Location
import com.google.android.gms.location.LocationListener

internal class LocationListenerAdapter(private val function: (Location) -> Any) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Whatever the function returns is discarded, so any lambda taking a Location fits.
        function(location)
    }
}
