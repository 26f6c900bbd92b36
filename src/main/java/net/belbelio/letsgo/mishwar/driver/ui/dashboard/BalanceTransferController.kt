/*
 * Runs a two-step balance transfer dialog on the driver dashboard: the driver looks up a recipient
 * by phone number, then sends an amount to that recipient. The controller inflates the dialog and
 * hands button clicks to the presenter, passing itself as the callback. The presenter then calls
 * back into the methods below, which switch which layout section is visible and show toasts. A
 * flag set on success makes closing the dialog ask the presenter to reload the dashboard.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import android.app.ProgressDialog
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor

import org.jetbrains.anko.toast

/**
 * Acts as the NetworkInteractor for transfer requests, so the shared network error callbacks land
 * here and close any open progress dialog.
 */
class BalanceTransferController(
    val activity: DashboardActivity,
    override val presenter: DashboardPresenter,
    private val inflater: LayoutInflater
): NetworkInteractor {

    /**
     * All view references stay null until showTransferDialog runs, so the methods below do nothing
     * to views if called before that.
     */
    private var alertDialog: AlertDialog? = null
    private var getRecipientInfoButton: Button? = null
    private var dismissButton: Button? = null
    private var transferBalanceButton: Button? = null
    private var dialogView: View? = null
    private var balanceEditText: EditText? = null
    private var recipientPhoneEditText: EditText? = null
    private var checkDriverLayout: ViewGroup? = null
    private var checkDriverLoadingLayout: ViewGroup? = null
    private var transferBalanceLayout: ViewGroup? = null
    private var transferSuccessfulLayout: ViewGroup? = null
    private var loadingProgressDialog: ProgressBar? = null
    private var recipientImage: ImageView? = null
    private var recipientNameTextView: TextView? = null
    /**
     * Reset each time the dialog opens and set only by onTransferSuccessfull, so a reload happens
     * only after a transfer succeeded in that dialog.
     */
    private var shouldRefreshBalance: Boolean = false
    /**
     * Holds the phone from the last lookup; it stays empty until Get Recipient Info is clicked.
     */
    private var recipientPhone: String = ""


    fun showTransferDialog() {
        shouldRefreshBalance = false
        val builder = AlertDialog.Builder(activity)
        // Inflated with no parent because the AlertDialog supplies the container once setView is
        // applied.
        dialogView = inflater.inflate(R.layout.transfer_balance_dialog, null)
        builder.setView(dialogView)
        builder.setCancelable(true)
        checkDriverLoadingLayout = dialogView?.findViewById(R.id.checkDriverLoadingLayout)
        loadingProgressDialog = dialogView?.findViewById(R.id.loadingProgressDialog)
        checkDriverLayout = dialogView?.findViewById(R.id.checkDriverLayout)
        recipientPhoneEditText = dialogView?.findViewById(R.id.recipientPhoneEditText)
        getRecipientInfoButton = dialogView?.findViewById(R.id.getRecipientInfoButton)
        transferBalanceLayout = dialogView?.findViewById(R.id.transferBalanceLayout)
        recipientImage = dialogView?.findViewById(R.id.recipientImage)
        recipientNameTextView = dialogView?.findViewById(R.id.recipientNameTextView)
        balanceEditText = dialogView?.findViewById(R.id.balanceEditText)
        transferBalanceButton = dialogView?.findViewById(R.id.transferBalanceButton)
        transferSuccessfulLayout = dialogView?.findViewById(R.id.transferSuccessfulLayout)
        dismissButton = dialogView?.findViewById(R.id.dismissButton)
        getRecipientInfoButton?.setOnClickListener {
            // A null field or null text becomes an empty string, which is still sent to the
            // presenter.
            recipientPhone = recipientPhoneEditText?.text?.toString() ?: ""
            presenter.getRecipientInfo(recipientPhone, this)
        }
        transferBalanceButton?.setOnClickListener {
            var balance = 0.0
            try {
                balance = balanceEditText?.text?.toString()?.toDouble() ?: 0.0
            } catch (e: NumberFormatException) {
                // unparseable input keeps the balance at 0.0
            }
            // The phone looked up is sent, so editing the field after the lookup doesn't change
            // the recipient whose name is displayed.
            presenter.transferBalance(recipientPhone, balance, this)
        }

        dismissButton?.setOnClickListener {
            alertDialog?.dismiss()
        }
        // Views are reset to the lookup step before the dialog is shown, so every new dialog
        // starts at step one.
        showCheckDriverLayout()
        alertDialog = builder.create()
        alertDialog?.show()
        // The dialog is cancelable, so closing it with back or an outside tap also runs this
        // listener and can trigger the reload.
        alertDialog?.setOnDismissListener {
            if (shouldRefreshBalance) {
                presenter.onViewReady()
            }
        }
    }

    /**
     * Lookup step: the surrounding loading layout stays visible while its spinner is hidden, and
     * the transfer and success sections are hidden.
     */
    fun showCheckDriverLayout() {
        checkDriverLoadingLayout?.visibility = VISIBLE
        loadingProgressDialog?.visibility = GONE
        checkDriverLayout?.visibility = VISIBLE
        transferBalanceLayout?.visibility = GONE
        transferSuccessfulLayout?.visibility = GONE
    }

    /**
     * Second step, entered after a successful lookup; closes the progress dialog and shows the
     * recipient's photo and name.
     */
    fun showTransferBalanceLayout(dto: RecipientInfoDto) {
        dismissProgressDialog()
        checkDriverLoadingLayout?.visibility = GONE
        loadingProgressDialog?.visibility = GONE
        transferSuccessfulLayout?.visibility = GONE
        transferBalanceLayout?.visibility = VISIBLE
        // A URL that is null, empty or only whitespace skips Picasso and falls back to the
        // placeholder.
        if (!dto.imageUrl.isNullOrBlank()) {
            Picasso.with(activity).load(dto.imageUrl).placeholder(
                ContextCompat.getDrawable(activity, R.drawable.driver_placeholder)).into(recipientImage)
        } else {
            // With no image URL, the placeholder replaces any earlier recipient's photo.
            recipientImage?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.driver_placeholder))
        }
        recipientNameTextView?.text = dto.fullName
    }

    /**
     * Each showProgressDialog call replaces this reference with a new dialog.
     */
    private var progressDialog: ProgressDialog? = null
    fun showProgressDialog() {
        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.loading),
            activity.getString(R.string.loading))
        // Not cancelable, so only dismissProgressDialog can close it.
        progressDialog?.setCancelable(false)
        progressDialog?.isIndeterminate = true
    }

    fun dismissProgressDialog() {
        // When no dialog was ever created, the reference is null and the check is false, so
        // nothing happens.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    fun showIncorrectBalanceError() {
        activity.toast(activity.getString(R.string.incorrect_balance))
    }

    fun showIncorrectPhoneError() {
        dismissProgressDialog()
        activity.toast(activity.getString(R.string.incorrect_phone_number))
    }

    override fun invalidRequest() {
        dismissProgressDialog()
        activity.toast(activity.getString(R.string.invalid_request))
    }

    override fun onUnknownError() {
        dismissProgressDialog()
        activity.toast(R.string.unknown_error)
    }

    override fun onConnectionError() {
        dismissProgressDialog()
        activity.toast(R.string.connection_error)
    }

    /**
     * Shows the same message as invalidRequest.
     */
    override fun onUnauthorized() {
        dismissProgressDialog()
        activity.toast(activity.getString(R.string.invalid_request))
    }

    /**
     * Sends the driver back to the lookup step so another phone number can be tried.
     */
    fun onDriverNotFound() {
        dismissProgressDialog()
        showCheckDriverLayout()
        activity.toast(R.string.recipient_not_found)
    }

    /**
     * Final step: only the success section is visible, and the refresh flag makes the later
     * dismiss reload the dashboard.
     */
    fun onTransferSuccessfull() {
        dismissProgressDialog()
        checkDriverLoadingLayout?.visibility = GONE
        loadingProgressDialog?.visibility = GONE
        transferBalanceLayout?.visibility = GONE
        transferSuccessfulLayout?.visibility = VISIBLE
        shouldRefreshBalance = true
    }

    fun onBalanceInsufficient() {
        dismissProgressDialog()
        activity.toast(R.string.insufficient_balance)
    }


}
