package net.belbelio.letsgo.mishwar.driver.ui.request

import com.google.android.gms.maps.model.LatLng

import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs

val RideDs.pickupPoint get() = LatLng(pickupLat, pickupLng)

/**
 * Null unless both destination coordinates are present; pickup is always built.
 */
val RideDs.destinationPoint
    get() = destLat?.let { destLat ->
        destLng?.let { destLng ->
            LatLng(destLat, destLng)
        }
    }
