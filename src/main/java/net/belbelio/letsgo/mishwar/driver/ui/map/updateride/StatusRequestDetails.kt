/*
 * Gson request body asking to set a ride's status by name; canHandleWait defaults to true.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.updateride

import com.google.gson.annotations.SerializedName

data class StatusRequestDetails (
    @SerializedName ("ride_id") val rideId:Long,
    @SerializedName ("status")  val status:String,
    @SerializedName("canHandleWait") val canHandleWait : Boolean = true

) {
}
