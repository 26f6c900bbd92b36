/*
 * Shows the driver's dashboard: driver identity, vehicle, balance, ride totals and this month's
 * completion and rejection rates, with actions for balance transfer, payment and the payment log.
 * The presenter is built lazily around this activity, and the interactor around the presenter, the
 * shared persistence and the server caller. onCreate links the two and calls onViewReady, and the
 * activity's public methods then take the results, loaders and NetworkView errors. activityTitle
 * is shared with the toolbar's scroll listener, and progressDialog is shared between the show and
 * dismiss popup methods.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_dashboard.*
import kotlinx.android.synthetic.main.activity_dashboard.view.*

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto
import net.belbelio.letsgo.mishwar.driver.network.NetworkView
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog.PaymentLogActivity
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginActivity

import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class DashboardActivity : AppCompatActivity(),
        NetworkView {

    var progressDialog: ProgressDialog? = null
    /**
     * Lazy, so the presenter holding this activity is built on first use in onCreate, after the
     * view exists.
     */
    private val presenter: DashboardPresenter by lazy { DashboardPresenter(this) }
    /**
     * Forcing this delegate also forces the presenter, so both are created together at
     * setInteractor.
     */
    private val interactor: DashboardInteractor by lazy { DashboardInteractor(presenter, Global.persistence, Global.serverCaller) }
    private val balanceTransferController: BalanceTransferController by lazy { BalanceTransferController(this, presenter, layoutInflater) }
    /**
     * Starts empty; showDriverData replaces it later, and the collapse listener reads it at
     * collapse time, so the collapsed toolbar shows the driver's name once that data has arrived.
     */
    private var activityTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setupToolbar()
        // setInteractor must come before onViewReady so the presenter has something to load the
        // dashboard through.
        presenter.setInteractor(interactor)
        presenter.onViewReady()

        transferBalance.setOnClickListener { showTransferDialog() }

        setupClickListeners()

    }

    private fun showTransferDialog() {
        balanceTransferController.showTransferDialog()
    }

    /**
     * Calling onViewReady again, the same entry used in onCreate, requests the dashboard anew so
     * the changed balance is shown.
     */
    fun showTransferSuccessfull() {
        toast(R.string.transfer_successfull)
        presenter.onViewReady()
    }

    fun showBalanceInsufficient() {
        toast(R.string.insufficient_balance)
    }

    fun setOnPaymentLogButtonAction() {
        driverPaymentsLog.setOnClickListener {
            startActivity<PaymentLogActivity>()
        }
    }

    /**
     * Called on every onDataLoaded, so the listener is replaced each time and always carries the
     * latest dto.
     */
    private fun setOnPayClickedAction(dto: DashboardDataDto) {
        payButton.setOnClickListener { processPayment(dto) }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.anim_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // use your back button custom icon
        val upArrow = ContextCompat.getDrawable(this, R.drawable.back_button_toolbar)
        upArrow?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        supportActionBar!!.setHomeAsUpIndicator(upArrow)
        // end code for custom home button
        title = activityTitle
        val collapsingToolbarLayout = findViewById<View>(R.id.collapsing_toolbar) as CollapsingToolbarLayout

        val appBar = findViewById<View>(R.id.appbar) as AppBarLayout
        // verticalOffset is 0 when fully expanded and minus totalScrollRange when fully collapsed,
        // so with a range of 400 an offset of -400 sums to 0 and shows the title.
        appBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {

            // Tracks whether the title is shown, so it is reset to a blank only once when leaving
            // the collapsed state, not on every scroll step.
            internal var isShow = false
            // -1 marks "not read yet"; the range is cached on the first offset callback.
            internal var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.title = activityTitle
                    isShow = true
                } else if (isShow) {
                    collapsingToolbarLayout.title = " "
                    isShow = false
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    fun onDataLoaded(dto: DashboardDataDto) {
        setOnPayClickedAction(dto)
        thisMonthLayout.visibility = View.VISIBLE

        dashboardLayout.carPlate.text = dto.plate
        dashboardLayout.carType.text = dto.vehicle
        dashboardLayout.carModel.text = dto.model.takeUnless { it.isNullOrEmpty() } ?: "---"
        // The currency is joined to the balance with no space, so a balance of 12.5 is shown as
        // the currency followed by 12.50.
        dashboardLayout.driverBalance.text = "${dto.currency}${dto.balance.format(2)}"

        // Equal counts as low too, and the alert is shown again on every reload, including after a
        // transfer.
        if (dto.balance <= dto.minimumBalance) {
            low_balance_alarm.visibility = View.VISIBLE
            alert(getString(R.string.low_balance_message)) {
                positiveButton(getString(R.string.ok)) { }
            }.show()
        } else {
            low_balance_alarm.visibility = View.GONE
        }

        val totalRidesText = getString(R.string.total_rides)
        dashboardLayout.totalRides.text = "$totalRidesText ${dto.totalRidesNum}"
        // Completed is total minus canceled, so 20 total and 3 canceled shows 17.
        dashboardLayout.completedRides.text = getString(R.string.completedRides) + " " + (dto.totalRidesNum - dto.canceledRidesNum)
        dashboardLayout.minimumActiveBalance.text = getString(R.string.minimum_active_balance) + " " + dto.minimumBalance
        // The suffix is "%" for a percentage group and the currency string otherwise, so a
        // commission of 10 as a percentage shows "10 %".
        dashboardLayout.driverCommission.text = "${dto.profileGroup.name} ${getString(R.string.commission_group)} ${dto.profileGroup.commission} ${if (dto.profileGroup.isCommissionPercentage) "%" else getString(R.string.currency) }"

        // Both rates share this denominator of completed plus cancelled rides this month.
        val numOfRidesToCalculateRate = dto.numOfCompletedRidesThisMonth + dto.numOfCancelledRidesThisMonth

        // toInt truncates, so 2 of 3 shows 66%, not 67%; with both counts zero the division gives
        // NaN, which toInt turns into 0, so 0% is shown.
        dashboardLayout.completionRate.text = "${((dto.numOfCompletedRidesThisMonth.toDouble() / numOfRidesToCalculateRate.toDouble()) * 100).toInt()}%"
        // Only rides cancelled after the driver was on the way count here, over the same total; 2
        // out of 10 shows 20%.
        dashboardLayout.rejectionRate.text = "${((dto.numOfCancelledAfterOnTheWayThisMonth.toDouble() / numOfRidesToCalculateRate.toDouble()) * 100).toInt()}%"

        dashboardLayout.numOfCompletedRidesThisMonth.text = getString(R.string.completedRides) + " " + dto.numOfCompletedRidesThisMonth
        dashboardLayout.numOfCancelledRidesThisMonth.text = getString(R.string.canceledRides) + " " + dto.numOfCancelledRidesThisMonth
        dashboardLayout.numOfCancelledAfterOnTheWayThisMonth.text = getString(R.string.canceledRidesAfterOnTheWay) + " " + dto.numOfCancelledAfterOnTheWayThisMonth
    }

    /**
     * Hides the inline loader, then logout wipes stored data and returns to login.
     */
    override fun onUnauthorized() {
        dismissProgressDialog()
        toast(R.string.incorrect_credentials)
        logout()
    }

    /**
     * A modal, non-cancelable popup, separate from the inline loader toggled by
     * showLoadingProgressDialog.
     */
    fun showPopupProgressDialog() {
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading))
        progressDialog!!.setCancelable(false)
        progressDialog!!.isIndeterminate = true
    }

    fun dismissPopupProgressDialog() {
        // Dismisses only if a dialog exists and is still showing, so repeated calls do nothing.
        progressDialog?.takeIf { it.isShowing }?.dismiss()
    }

    override fun invalidRequest() {
        dismissProgressDialog()
        toast(R.string.invalid_request)
    }

    override fun onUnknownErrorOccurred() {
        dismissProgressDialog()
        toast(R.string.unknown_error)
    }

    override fun onConnectionError() {
        dismissProgressDialog()
        toast(R.string.connection_error)
    }

    /**
     * Hides both content blocks while loading; dismissProgressDialog restores both, so the two
     * must be paired.
     */
    fun showLoadingProgressDialog() {
        dashboardProgressDialog.visibility = View.VISIBLE
        dashboardInfo.visibility = View.GONE
        thisMonthLayout.visibility = View.GONE
    }

    fun dismissProgressDialog() {
        dashboardProgressDialog.visibility = View.GONE
        dashboardInfo.visibility = View.VISIBLE
        thisMonthLayout.visibility = View.VISIBLE
    }

    fun showDriverData(driverIdentity: DriverDto) {
        // The title set in setupToolbar keeps the earlier empty value; only the collapse listener
        // picks up this name.
        activityTitle = driverIdentity.name
        dashboardLayout.driverName.text = driverIdentity.name
        dashboardLayout.driverPhone.text = driverIdentity.phone
        dashboardLayout.driverEmail.text = driverIdentity.email

        // Null or blank URLs skip Picasso and set the placeholder directly; otherwise the
        // placeholder shows until the image loads.
        if (!driverIdentity.imageUrl.isNullOrBlank()) {
            Picasso.with(this)
                    .load(driverIdentity.imageUrl)
                    .placeholder(ContextCompat.getDrawable(this, R.drawable.driver_placeholder))
                    .into(dashboardLayout.driverImage)
        } else {
            dashboardLayout.driverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.driver_placeholder))
        }

    }

    fun logout() {
        // Stored data is wiped before navigation, so the login screen starts with nothing
        // persisted.
        Global.persistence.deleteAll()
        val intent = intentFor<LoginActivity>()
        // clear the back stack so the login screen starts a fresh task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun processPayment(dto: DashboardDataDto) {
        onPaymentAmountEntered(dto, 0.0)
    }

    private fun onPaymentAmountEntered(dto: DashboardDataDto, amount: Double) {
        // The request uses the displayed driver name, the dashboard balance as the amount and the
        // license number as driverId.
        presenter.onPaymentRequested(DriverPaymentInfo(
                driverName        = dashboardLayout.driverName.text.toString(),
                balance           = dto.balance,
                license           = dto.licenseNumber,
                note              = "notes"
        ))
    }

    private fun onFailedToGetAmount() {
        toast(R.string.invalid_payment_amount)
    }

    fun redirectToPaymentUrl(url: String) {

        // The URL is passed as the "url" extra, the key PaymentWebActivity must read it under.
        startActivity<PaymentWebActivity>("url" to url)
    }

    /**
     * Uses the default locale, so the decimal separator may be a comma; 7.0.format(2) gives
     * "7.00".
     */
    fun Double.format(digits: Int) = "%.${digits}f".format(this)


    private fun setupClickListeners() {
    }

}
