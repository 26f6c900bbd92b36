/*
 * Gson request body for a balance transfer, sending the amount and a possibly null recipient phone
 * under snake_case keys (the phone goes under "recipient_email").
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import com.google.gson.annotations.SerializedName

data class TransferBalanceRequest(@SerializedName("balance_amount")
                                  var balance_amount: Double,

                                  @SerializedName("recipient_email")
                                  var recipientPhone: String?)
