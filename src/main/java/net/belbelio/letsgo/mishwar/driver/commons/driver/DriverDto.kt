/*
 * Carries a driver's profile, mapped by Gson's SerializedName from snake_case JSON keys such as
 * full_name and image_url.
 */
package net.belbelio.letsgo.mishwar.driver.commons.driver

import com.google.gson.annotations.SerializedName

data class DriverDto(
        @SerializedName("full_name") var name: String = "",
        @SerializedName("email") var email: String = "",
        @SerializedName("phone") var phone: String = "",
        @SerializedName("is_male") var isMale: Boolean = true,
        @SerializedName("is_economic") val isEconomic: Boolean?,
        @SerializedName("image_url") val imageUrl: String
)
