/*
 * Shows a cancelable dialog asking for a payment amount; when its button is pressed, the field is
 * parsed as a Double and passed to processPayment, or onFailedToGetAmount is called if parsing
 * fails. showPaymentAmountDialog stores alertDialog and dialogView for the click handler, and each
 * new show replaces them.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import net.belbelio.letsgo.mishwar.driver.R

class PaymentPromptDialog(private val context: Context, private val inflater: LayoutInflater) {

    private var alertDialog: AlertDialog? = null
    private var dialogView: View? = null

    fun showPaymentAmountDialog(
        processPayment: (amount: Double) -> Unit, onFailedToGetAmount: () -> Unit
    ) {
        val builder = AlertDialog.Builder(context)
        dialogView = inflater.inflate(R.layout.payment_prompt_dialog, null)
        builder.setView(dialogView)
        builder.setCancelable(true)

        dialogView?.findViewById<Button>(R.id.paymentButton)?.setOnClickListener {
            onPaymentClicked(processPayment, onFailedToGetAmount)
        }
        alertDialog = builder.create()
        alertDialog?.show()
    }

    private fun onPaymentClicked(
        processPayment: (amount: Double) -> Unit, onFailedToGetAmount: () -> Unit
    ) {
        val paymentAmount =
            dialogView?.findViewById<EditText>(R.id.paymentAmountEditText)?.text?.toString()?.toDoubleOrNull()

        if (paymentAmount == null) {
            onFailedToGetAmount()

            alertDialog?.let {
                // Both outcomes close the dialog, checking isShowing first.
                if(it.isShowing) {
                    it.dismiss()
                }
            }
            return
        }

        processPayment(paymentAmount)
        alertDialog?.let {
            if(it.isShowing) {
                it.dismiss()
            }
        }
    }

}
