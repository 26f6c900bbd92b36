/*
 * Holds one payment log entry as Gson reads it from the server. Fields marked TextViewItem name
 * the view id that shows their value in a list row. The amount, date and operation have private
 * setters, so only deserialization fills them, while the activity writes the three display
 * strings.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog

import com.google.gson.annotations.SerializedName
import net.belbelio.app.orooma.common.recyclerview.BaseDs
import net.belbelio.app.orooma.common.recyclerview.TextViewItem
import net.belbelio.letsgo.mishwar.driver.R

class PaymentLogDto : BaseDs() {
    @SerializedName("amount")
    var amount = 0.0
        private set

    @SerializedName("date")
    var date = 0L
        private set

    /**
     * Matched against the RidePaymentNote constant names, and turned into text by the activity.
     */
    @SerializedName("operation")
    var operation: RidePaymentNote? = null
        private set

    @SerializedName("pickup")
    val pickup: String = ""

    @SerializedName("destination")
    val destination: String = ""

    @SerializedName("booking")
    @TextViewItem(resId = R.id.bookingId)
    val booking: String = ""

    @TextViewItem(resId = R.id.amount)
    var styledAmount = ""

    @TextViewItem(resId = R.id.operation)
    var operationString: String = ""

    @TextViewItem(resId = R.id.date)
    var dateString: String = ""


    /**
     * This value is nullable and is bound as it stands, with no formatting applied.
     */
    @SerializedName("balance_after")
    @TextViewItem(resId = R.id.balanceAfter)
    val balanceAfter: Double? = 0.0
}
