/*
 * Screen that fetches payment text from the server when it is created and shows it in a text view.
 * A blocking progress dialog covers the request. makeNetworkCall runs the job between its before
 * and after hooks and shows a toast through the error hook. The job switches to the UI context
 * before it touches any view, because views must be updated on the main thread.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard.info

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.withContext

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.commons.makeNetworkCall

import org.jetbrains.anko.toast

class PaymentInfoActivity : AppCompatActivity() {

    /**
     * Null until the first load; holds the current dialog so the after-hook can dismiss it.
     */
    private var progressDialog: ProgressDialog? = null

    private val serverCalls: ServerCaller by lazy { ServerCaller() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_info)
        loadPaymentInfo()
    }

    private fun loadPaymentInfo() {
        makeNetworkCall(
                actionBefore = { showProgressDialog() },
                actionAfter = { dismissProgressDialog() },
                actionOnError = { toast("Failed to load.") },
                job = {
                    val response = serverCalls.getPaymentMeta()

                    withContext(UI) {
                        val textView = findViewById<TextView>(R.id.paymentInfoTextView)
                        textView.text = response.text
                    }
                }
        )
    }

    /**
     * The isShowing check skips dismissing a dialog that is already closed.
     */
    private fun dismissProgressDialog() =
            progressDialog?.takeIf { it.isShowing }?.dismiss()

    private fun showProgressDialog() {
        // Non-cancelable, so the user cannot dismiss it while the request is pending.
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading))
                .apply {
                    setCancelable(false)
                    isIndeterminate = true
                }
    }

    private fun setupToolbar() {
        title = getString(R.string.general_info)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }
}
