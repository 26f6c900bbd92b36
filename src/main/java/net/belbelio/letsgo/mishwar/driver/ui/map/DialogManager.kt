/*
 * Builds and shows the driver map screen's dialogs, handing each user choice back through a
 * callback the caller passes in. Each alert method builds an AlertDialog from the held context,
 * attaches its buttons, shows it at once and stores it in alertDialog, replacing the earlier
 * reference without dismissing it. The blocking progress dialog is kept apart in progressDialog,
 * and the caller ends it with dismissProgressDialog. The notes dialog marks phone-number runs with
 * ClickablePhoneSpan so that tapping one opens the dialer.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.regex.Pattern
import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.uiName
import org.jetbrains.anko.dip

class DialogManager(val context: Context){
    /**
     * Set by showProgressDialog and never reset to null, so dismissProgressDialog checks isShowing
     * rather than relying on null.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Every show method overwrites this with its newest dialog, and nothing in this class reads or
     * dismisses it.
     */
    var alertDialog: AlertDialog? = null

    /**
     * The positive button passes optionalCarType and the negative passes mainCarType; closing the
     * dialog any other way calls setActive with neither.
     */
    fun showSelectionDialog(mainCarType: CarTypeDto,
                            optionalCarType: CarTypeDto,
                            setActive: (CarTypeDto) -> Unit){
        val mainCarTypeName = mainCarType.uiName
        val optionalCarTypeName = optionalCarType.uiName
        // Shows the optional type first, so names "Economy" and "Standard" give the button label
        // "Economy + Standard".
        val bothRolesString = "$optionalCarTypeName + $mainCarTypeName"
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setMessage(R.string.enable_economic_dialog)
        dialogBuilder.setPositiveButton(bothRolesString) { _, _ ->
            setActive(optionalCarType)
        }
        dialogBuilder.setNegativeButton(mainCarTypeName) { _, _ ->
            setActive(mainCarType)
        }
        alertDialog = dialogBuilder.show()
    }

    /**
     * Only the positive button calls disableActive; the stay button and any other dismissal leave
     * the state unchanged.
     */
    fun showDisableActiveDialog(disableActive: () -> Unit){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.disable_active_dialog)
        builder.setPositiveButton(R.string.disable_active) { _, _ ->
            disableActive()
        }
        builder.setNegativeButton(R.string.stay_active) { _, _ -> }
        alertDialog = builder.show()
    }

    /**
     * Informational dialog whose single Done button only closes it; several methods below follow
     * the same pattern with different messages.
     */
    fun showLocationNotAvailableDialog(){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.location_not_available)
        builder.setPositiveButton(R.string.done) { _, _ -> }
        alertDialog = builder.show()
    }

    fun showProgressDialog(title: String, message: String){
        // ProgressDialog.show displays the dialog before apply runs; setCancelable(false) then
        // stops back presses from closing it, so only dismissProgressDialog can end it.
        progressDialog = ProgressDialog.show(context, title, message).apply {
            setCancelable(false)
            isIndeterminate = true
        }
    }

    fun dismissProgressDialog(){
        // Does nothing when no progress dialog was ever shown or it is already closed.
        progressDialog?.takeIf{ it.isShowing }?.apply { dismiss() }
    }

    fun showPassengerCancelledRideDialog(){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.ride_cancelled)
        builder.setPositiveButton(R.string.done) { _, _ -> }
        alertDialog = builder.show()
    }

    fun showTimeIsEarlyForRide(){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.time_early_for_ride)
        builder.setPositiveButton(R.string.done) { _, _ -> }
        alertDialog = builder.show()
    }

    fun showPaymentLessThanRequiredPrice(){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.payment_less_than_price)
        builder.setPositiveButton(R.string.done) { _, _ -> }
        alertDialog = builder.show()
    }

    fun showPayment50SdgGreaterThanRequiredPrice(){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(context.getString(R.string.amount_cannot_be_50_more))
        builder.setPositiveButton(R.string.done) { _, _ -> }
        alertDialog = builder.show()
    }

    fun showNotesDialog(notes: String){
        val text = SpannableStringBuilder(notes)
        // Make phone numbers in the notes tappable
        val matcher = Pattern.compile("[+091][\\d]*|[+٠١٢٣٤٥٦٧٨٩]*").matcher(notes)
        // Every match, from start to end, gets its own span holding the matched text, so notes
        // "call 0912345" put a span over "0912345" that dials tel:0912345.
        while (matcher.find()) {
            text.setSpan(
                ClickablePhoneSpan(notes.subSequence(matcher.start(),
                    matcher.end()).toString()),
                matcher.start(),
                matcher.end(),
                0
            )
        }
        // Runs inside with(context) so the Anko dip() calls convert 18dp into pixels for this
        // context's screen density.
        val textView = with(context) {
            TextView(context).apply {
                this.text = text
                autoLinkMask = -1
                // Without LinkMovementMethod the TextView would not send taps to the
                // ClickablePhoneSpan objects.
                movementMethod = LinkMovementMethod.getInstance()
                setPadding(dip(18),0,dip(18),0)
                textSize = 18F
                setTextColor(resources.getColor(R.color.grey_800))
            }
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Notes")
        builder.setPositiveButton(R.string.done) { _, _ -> }
        builder.setView(textView)
        alertDialog = builder.show()

    }

    fun showCannotCallPassengerBeforeOnTheWayDialog(){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.cannot_call_passenger)
        builder.setPositiveButton(R.string.done) { _, _ -> }
        alertDialog = builder.show()
    }

    /**
     * Only a fee of exactly 0.0 uses the plain message; any other value is inserted with
     * Double.toString, so 15 shows as "15.0".
     */
    fun showConfirmCancel(fees: Double, cancelRide: () -> Unit){
        val message = if(fees == 0.0)
            context.getString(R.string.confirm_cancelation)
        else
            context.getString(R.string.confirm_cancelation_with_fees, fees.toString())
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        // Only the yes button calls cancelRide; the no button and any other dismissal leave the
        // ride as it is.
        builder.setPositiveButton(R.string.yes) { _, _ ->
            cancelRide()
        }
        builder.setNegativeButton(R.string.no) { _, _ -> }
        alertDialog = builder.show()
    }

    fun showOutdatedRideStatus(){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.outdated_ride_status_message)
        builder.setPositiveButton(R.string.done) { _, _ -> }
        alertDialog = builder.show()
    }

    /**
     * Builds a vertical layout with a prompt and an input field, then passes the parsed amount to
     * postPayment when Done is pressed.
     */
    fun getPayment(postPayment: (payment: Double) -> Unit){
        val linearLayout = LinearLayout(context).apply {
            val padding = dip(16)
            setPadding(padding, padding, padding, padding)
            orientation = LinearLayout.VERTICAL
        }
        val promptView = TextView(context)
        promptView.text = promptView.context.getString(R.string.prompt_payment_info)
        linearLayout.addView(promptView)
        val inputField = EditText(context)
        linearLayout.addView(inputField)
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.prompt_payment_amount)
        builder.setView(linearLayout)
        builder.setPositiveButton(R.string.done) { _, _ ->
            val payment = inputField.text.toString().toDoubleOrNull()?:0.0
            // Empty or non-numeric input such as "abc" becomes 0.0 and is still posted, while
            // "25.5" posts 25.5; closing without Done posts nothing.
            postPayment(payment)
        }
        alertDialog = builder.show()
    }

    fun confirmPayment(amountDeducted: Int, onPaymentConfirmed: () -> Unit){
        // Puts the integer before the resource text, so 30 gives "30 " followed by the
        // will_be_deducted string.
        val message = "$amountDeducted ${context.getString(R.string.will_be_deducted)}"
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.confirm) { _, _ ->
            onPaymentConfirmed()
        }
        builder.setNegativeButton(R.string.cancel) { _, _ -> }
        alertDialog = builder.show()
    }

    /**
     * The positive button calls navigate(true) for the pickup point and the negative calls
     * navigate(false) for the destination.
     */
    fun showNavigationDialog(navigate: (navToPickupPoint: Boolean) -> Unit){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.choose_navigation_point)
        builder.setPositiveButton(R.string.pickup_point) { _, _ -> navigate(true)}
        builder.setNegativeButton(R.string.destination_point) { _, _ -> navigate(false)}
        alertDialog = builder.show()
    }

    fun showConvertToMeterConfirmationDialog(convertToOpenRide: () -> Unit){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.convert_open_ride_confirmation)
        // Only this button calls convertToOpenRide; choosing no does nothing.
        builder.setPositiveButton(R.string.convert_to_open_ride) { _, _ -> convertToOpenRide()}
        builder.setNegativeButton(R.string.no) { _, _ -> }
        alertDialog = builder.show()
    }

    /**
     * Declared inner so onClick can use the outer class's context to start the activity.
     */
    inner class ClickablePhoneSpan(val num: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num")))
        }
    }

}
