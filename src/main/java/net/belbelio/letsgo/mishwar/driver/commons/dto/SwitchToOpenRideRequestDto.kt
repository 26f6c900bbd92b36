/*
 * Request body that names, under the JSON key rideId, the ride to switch to an open ride.
 */
package net.belbelio.letsgo.mishwar.driver.commons.dto

import com.google.gson.annotations.SerializedName

data class SwitchToOpenRideRequestDto(
        @SerializedName("rideId") val rideId: Long
)
