/*
 * Holds one ride's pickup, optional destination, car type, price, status and passenger details; as
 * a data class, its equality and copy cover every constructor field.
 */
package net.belbelio.letsgo.mishwar.driver.commons.data

import java.util.Date
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto

data class RideDs (
    val pickupLat: Double,
    val pickupLng: Double,
    val pickupAddress: String,

    var destLat: Double?,
    var destLng: Double?,
    var destAddress: String?,

    val carType: CarTypeDto,
    val notes: String = "",
    var price: Int?,
    val time: Date,

    var status: RideStatus,

    /***************************** Passenger Info *****************************/
    val passengerName: String,
    val passengerPhone: String,

    var rideType: RideType,
    val bookingKey: String,
    var id: Long? = null
)
