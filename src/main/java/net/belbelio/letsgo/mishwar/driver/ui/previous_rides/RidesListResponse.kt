/*
 * Describes the Gson model for a previous-rides list response and a status enum that gives each
 * ride status a localized label. Each JSON key is bound to a field through @SerializedName. The
 * response extends BasicResponse, so a processor can check the common status before reading
 * rideList. RidesListResponseProcessor reads rideList only after that check succeeds.
 */
package net.belbelio.letsgo.mishwar.driver.ui.previous_rides

import android.content.Context

import com.google.gson.annotations.SerializedName

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.data.RideType
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

data class RidesListResponse(
    @SerializedName("rides") val rideList: ArrayList<RidesListDto>
) : BasicResponse() {

    data class RidesListDto(
        @SerializedName("pickup_lat") val pickupLat: Double,
        @SerializedName("pickup_lnt") val pickupLng: Double,
        @SerializedName("pickup_address") val pickupAddress: String,
        @SerializedName("dest_lat") var destLat: Double?,
        @SerializedName("dest_lng") var destLng: Double?,
        @SerializedName("dest_address") var destAddress: String?,
        @SerializedName("car_type_dto") val carTypeDto: CarTypeDto,
        @SerializedName("notes") val notes: String,
        @SerializedName("price") val price: Int?,
        @SerializedName("time") val time: Long,
        @SerializedName("status") var status: RequestStatus,
        @SerializedName("passenger_name") val passengerName: String,
        @SerializedName("passenger_phone") val passengerPhone: String,
        @SerializedName("ride_type") val rideType: RideType,
        @SerializedName("id") var id: Long,
        @SerializedName("booking_key") var bookingKey: String
    )

    enum class RequestStatus {
        notAccepted,
        driverRejected,
        driverCanceled,
        passengerCanceled,
        adminCanceled,
        completed,
        accepted;

        /**
         * The when covers all seven constants with no else branch, so adding a constant without a
         * branch here stops the build. Each label is looked up as a string resource through the
         * given Context, so it follows the app's locale.
         */
        fun getUiName(context: Context): String {
            return when (this) {
                notAccepted -> context.getString(R.string.not_accepted)
                accepted -> context.getString(R.string.accepted)
                passengerCanceled -> context.getString(R.string.passenger_canceled)
                driverRejected -> context.getString(R.string.driver_rejected)
                driverCanceled -> context.getString(R.string.driver_canceled)
                adminCanceled -> context.getString(R.string.admin_canceled)
                completed -> context.getString(R.string.completed)
            }
        }
    }
}
