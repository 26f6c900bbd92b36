/*
 * Gson model of a ride-status reply, adding a price, a ride status name and a waiting time to the
 * BasicResponse fields.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.updateride

import com.google.gson.annotations.SerializedName
import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

data class RideStatusResponse (
    @SerializedName ("price")   val price       : Int     = 0,
    @SerializedName ("ride_status") val rideStatus  : String?  = null,
    @SerializedName ("waitingSeconds") val waitingSeconds   : Int?      = null

) : BasicResponse() {
    companion object {
        /**
         * Reply status meaning the update must wait before retrying.
         */
        const val WAIT_STATUS = 2
    }
}
