/*
 * Describes the shape of the payment log reply: a payments array plus the fields inherited from
 * BasicResponse.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog

import com.google.gson.annotations.SerializedName
import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

data class PaymentLogResponse(
    @SerializedName("payments")
    val payments: List<PaymentLogDto>
) : BasicResponse()
