/*
 * Describes the dashboard payload that Gson maps from server JSON by the SerializedName keys:
 * vehicle and licence details, balance with its currency and minimum, ride counters overall and
 * for the current month, and a nested profile group with commission data.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import com.google.gson.annotations.SerializedName

/**
 * Only model is declared nullable, but Gson fills fields by reflection, so a missing key can still
 * leave null in a non-null property. Totals are Long while monthly counters are Int.
 */
data class DashboardDataDto (
        @SerializedName("vehicle") val vehicle: String,
        @SerializedName("model") val model: String?,
        @SerializedName("plate_no") val plate: String,
        @SerializedName("license_number") var licenseNumber: String,
        @SerializedName("balance") var balance: Double,
        @SerializedName("currency") val currency: String,
        @SerializedName("total_rides_num") var totalRidesNum: Long,
        @SerializedName("cancelled_rides_num") var canceledRidesNum: Long,
        @SerializedName("profile_group") var profileGroup: ProfileGroup,
        @SerializedName("minimum_balance") val minimumBalance: Double,
        @SerializedName("completed_rides_current_month_num") val numOfCompletedRidesThisMonth: Int,
        @SerializedName("cancelled_rides_current_month_num") val numOfCancelledRidesThisMonth: Int,
        @SerializedName("cancelled_after_on_the_way_num") val numOfCancelledAfterOnTheWay: Int,
        @SerializedName("cancelled_after_on_the_way_current_month_num") val numOfCancelledAfterOnTheWayThisMonth: Int){

    data class ProfileGroup (
            @SerializedName("name") val name: String,
            @SerializedName("commission") val commission: Double,
            @SerializedName("is_commission_percentage") val isCommissionPercentage: Boolean)
}
