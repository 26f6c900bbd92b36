/*
 * Shows a dialog where the user picks a ride-cancellation reason, then passes that reason as a
 * string to a callback from the caller. Each showDialog call resets the state and inflates a fresh
 * view. A radio click records the chosen CancellationReason and reveals the submit button, plus a
 * free-text field when Other is picked. A submit click checks the choice, calls the callback and
 * dismisses the dialog. The fields hold the state of the latest dialog, and the click handlers
 * read whatever showDialog last set.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.canceling

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import net.belbelio.letsgo.mishwar.driver.R
import org.jetbrains.anko.toast

class RideCancelDialogManager(private val context: Context, private val inflater: LayoutInflater) {
    private var alertDialog: AlertDialog? = null
    private var dialogView: View? = null
    private var cancellationReason: CancellationReason? = null
    private var cancelRide:((String) -> Unit)? = null
    private var isMandatory = false
    /**
     * When isMandatory is true, the submit button stays hidden until a reason is picked and a
     * reason is required. When it is false, the button shows at once and an empty string may be
     * submitted.
     */
    fun showDialog(isMandatory : Boolean, cancelRide: (String) -> Unit ){
        this.cancelRide = cancelRide
        this.isMandatory = isMandatory
        // Clears any reason left over from an earlier dialog, so a reopened dialog starts with
        // nothing chosen.
        this.cancellationReason = null
        val builder = AlertDialog.Builder(context)
        dialogView = inflater.inflate(R.layout.cancellation_dialog,null)
        builder.setView(dialogView)
        // Back or an outside tap closes the dialog without calling cancelRide.
        builder.setCancelable(true)
        if(isMandatory)
            dialogView?.findViewById<Button>(R.id.cancelRideButton)?.visibility = View.GONE
        else
            dialogView?.findViewById<Button>(R.id.cancelRideButton)?.visibility = View.VISIBLE
        dialogView?.findViewById<EditText>(R.id.otherReasonEditText)?.visibility = View.GONE
        dialogView?.findViewById<Button>(R.id.cancelRideButton)
            ?.setOnClickListener { onSubmitReasonClicked() }
        dialogView?.findViewById<RadioButton>(R.id.passengerIsFarRadio)?.setOnClickListener { onRadioButtonClicked(
            CancellationReason.PassengerIsFar
        ) }
        dialogView?.findViewById<RadioButton>(R.id.notEnoughDetailsRadio)?.setOnClickListener { onRadioButtonClicked(
            CancellationReason.NotEnoughDetails
        ) }
        dialogView?.findViewById<RadioButton>(R.id.passengerDidnotAnswerRadio)?.setOnClickListener { onRadioButtonClicked(
            CancellationReason.PassengerDidNotAnswer
        ) }
        dialogView?.findViewById<RadioButton>(R.id.otherRadio)?.setOnClickListener { onRadioButtonClicked(CancellationReason.Other) }
        alertDialog = builder.create()
        alertDialog?.show()
    }

    private fun onRadioButtonClicked(cancellationReason: CancellationReason){
        this.cancellationReason = cancellationReason
        // Any pick reveals the button, which covers the mandatory case where it started hidden.
        dialogView?.findViewById<Button>(R.id.cancelRideButton)?.visibility = View.VISIBLE
        if(cancellationReason == CancellationReason.Other)
            dialogView?.findViewById<EditText>(R.id.otherReasonEditText)?.visibility = View.VISIBLE
        else
            dialogView?.findViewById<EditText>(R.id.otherReasonEditText)?.visibility = View.GONE
    }

    /**
     * In mandatory mode, a toast rejects the submit when no reason is picked or Other has no text,
     * and the dialog stays open. In non-mandatory mode every submit goes through: no pick sends
     * "", and Other with an empty field also sends "".
     */
    private fun onSubmitReasonClicked(){
        if(isMandatory) {
            if (cancellationReason == null)
                context.toast(context.getString(R.string.submit_valid_reason))
            else if (cancellationReason == CancellationReason.Other) {
                val otherReason =
                    dialogView?.findViewById<EditText>(R.id.otherReasonEditText)?.text
                // Only the length is checked, so text made only of spaces is accepted.
                if (otherReason.isNullOrEmpty())
                    context.toast(context.getString(R.string.submit_valid_reason))
                else {
                    cancelRide?.invoke(otherReason.toString())
                    dismiss()
                }
            } else {
                // Sends the persistenceName, e.g. "NotEnoughDetails". For Other, the typed text is
                // sent instead of "Other".
                cancelRide?.invoke(cancellationReason?.persistenceName ?: "")
                dismiss()
            }
        }else if(cancellationReason == CancellationReason.Other){
            val otherReason =
                dialogView?.findViewById<EditText>(R.id.otherReasonEditText)?.text
            cancelRide?.invoke(otherReason?.toString() ?: "")
            dismiss()
        }
        else{
            cancelRide?.invoke(cancellationReason?.persistenceName ?: "")
            dismiss()
        }
    }

    fun dismiss(){
        // Does nothing if no dialog was created or it is already closed.
        if(alertDialog!=null && alertDialog!!.isShowing)
            alertDialog?.dismiss()

    }


    /**
     * Each persistenceName equals its constant's name and is the string passed to cancelRide.
     */
    enum class CancellationReason(val persistenceName : String){
        PassengerIsFar("PassengerIsFar"),
        NotEnoughDetails("NotEnoughDetails"),
        PassengerDidNotAnswer("PassengerDidNotAnswer"),
        Other("Other");

        companion object{
            /**
             * Does a linear search over the four values. It returns null for an unknown or
             * differently cased name, e.g. "passengerisfar".
             */
            fun findByPersistenceName(persistenceName: String) : CancellationReason?{
                for (cancellationReason in CancellationReason.values()){
                    if(cancellationReason.persistenceName == persistenceName)
                        return cancellationReason
                }
                return null
            }
        }
    }
}
