/*
 * Shows the driver's payment history as a list, with a loading indicator while the request runs.
 * onCreate links the lazily built presenter and interactor, then starts loading through the
 * presenter. Results come back through onDataLoaded, which fills each entry's display strings and
 * hands the entries with a nonzero amount to the list binder. Every NetworkView error callback
 * shows a toast and hides the indicator, so a failed request never leaves it spinning.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.sql.Timestamp
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_payment_log.*
import net.belbelio.app.orooma.common.recyclerview.RecyclerViewManager
import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.network.NetworkView
import org.jetbrains.anko.toast

class PaymentLogActivity : AppCompatActivity(), NetworkView {

    override fun onUnauthorized() {
        toast("Unauthorized")
        dismissProgressDialog()
    }

    override fun invalidRequest() {
        toast("Invalid request information")
        dismissProgressDialog()
    }

    override fun onUnknownErrorOccurred() {
        toast("Error loading payment log")
        dismissProgressDialog()
    }

    override fun onConnectionError() {
        toast("Error connecting to server")
        dismissProgressDialog()
    }

    /**
     * The presenter and interactor refer to each other. The interactor takes the presenter in its
     * constructor, and onCreate sets the presenter's interactor field, so that assignment must run
     * before onViewReady.
     */
    private val paymentLogPresenter by lazy {
        PaymentLogPresenter(this)
    }
    private val paymentLogInteractor by lazy {
        PaymentLogInteractor(
            paymentLogPresenter,
            Global.persistence,
            Global.serverCaller
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_log)
        paymentLogPresenter.interactor = paymentLogInteractor
        paymentLogPresenter.onViewReady()
    }

    fun showLoadingProgressDialog() {
        loadingPaymentInfoDialog.visibility = View.VISIBLE
    }

    fun dismissProgressDialog() {
        loadingPaymentInfoDialog.visibility = View.GONE
    }

    /**
     * The entries are changed in place before filtering, so each entry gets its display strings
     * even if the filter then drops it. A null operation becomes an empty string.
     */
    fun onDataLoaded(paymentLog: List<PaymentLogDto>) {
        dismissProgressDialog()
        setUpRecyclerView()
        for (dto in paymentLog){
            dto.dateString = getFullDateTime(dto.date)
            dto.operationString = dto.operation?.toString() ?: ""
            // The HTML color marks the sign. For example, -3.5 is shown as "-3.50" in the first
            // color and 12 as "12.00" in the second.
            dto.styledAmount = if(dto.amount < 0) "<font color='#e84e40'>${dto.amount.format(2)}</font>" else "<font color='#00acc1'>${dto.amount.format(2)}</font>"
        }
        with(paymentLogRecyclerView) {
            // Entries with a zero amount are not listed
            RecyclerViewManager.setUp(
                R.layout.payment_log_item,
                this@PaymentLogActivity,
                this,
                paymentLog.filter { it.amount != 0.0 }.toMutableList()
            ) { _, _ -> }
        }
    }

    /**
     * Runs on every load and replaces the layout manager with a fresh vertical one each time.
     */
    private fun setUpRecyclerView() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        paymentLogRecyclerView.layoutManager = layoutManager
    }

    @SuppressLint("SimpleDateFormat")
    private fun getFullDateTime(timeInMilliseconds: Long): String{
        // Formats epoch milliseconds with a 24-hour clock in the device's default time zone,
        // giving text such as "2020/01/05 14:03:09".
        return SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Timestamp(timeInMilliseconds))
    }

    /**
     * Formats with the default locale, so "%.2f" turns 3.456 into "3.46", and some locales use a
     * comma as the decimal separator.
     */
    private fun Double.format(digits: Int) = "%.${digits}f".format(this)

}
