/*
 * Gson model of a payment reply: its identifier and payment URL.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import com.google.gson.annotations.SerializedName

data class PaymentInfoDto(@SerializedName("uuid") val uuid: String, @SerializedName("url") val url: String)
