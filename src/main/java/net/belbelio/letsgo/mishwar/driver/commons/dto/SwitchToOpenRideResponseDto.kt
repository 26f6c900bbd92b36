/*
 * Response to a switch-to-open-ride request that passes its status to BasicResponse and may add a
 * message.
 */
package net.belbelio.letsgo.mishwar.driver.commons.dto

import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

class SwitchToOpenRideResponseDto(status: Int,val message: String? = null) : BasicResponse(status) {

    companion object {
        const val RIDE_CANNOT_BE_CONVERTED_MSG ="Ride cannot be converted"
        const val RIDE_CANNOT_BE_CONVERTED_STATUS = 1
    }
}
