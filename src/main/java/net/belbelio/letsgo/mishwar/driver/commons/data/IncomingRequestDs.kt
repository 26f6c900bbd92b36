/*
 * Wraps a ride with its request time, an immediate flag, an optional discount and a search radius.
 */
package net.belbelio.letsgo.mishwar.driver.commons.data

import java.util.Date

class IncomingRequestDs (
    val rideDs: RideDs,
    val requestTime: Date,
    val isNow: Boolean,
    val discount: Int?,
    val searchRadius: Double = 0.0
)
