/*
 * Gson request body pairing a ride ID with its payment amount.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.updateride

import com.google.gson.annotations.SerializedName

data class CompleteRideDetails (
    @SerializedName ("ride_id") val rideId: Long,
    @SerializedName ("payment") val payment: Double
) {
}
