/*
 * Checks that the payment info screen shows the backend's payment text once it loads, and that
 * with the backend stopped it shows a "Failed to load." toast instead.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard.info

import android.widget.TextView

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.waitUntil

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 33: general info. */
@RunWith(RobolectricTestRunner::class)
class PaymentInfoActivityTest {

    @Test
    fun generalInfoShowsThePaymentTextOrFailedToLoad() {
        val data = TestBackend.fresh()
        logInAs(data)
        val activity = Robolectric.buildActivity(PaymentInfoActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.paymentInfoTextView)
        // Polls until the text matches rather than reading it right after setup, since the text is
        // not there when setup returns.
        waitUntil("payment text") { text.text.toString() == data.paymentMetaText }

        TestBackend.stop()
        try {
            Robolectric.buildActivity(PaymentInfoActivity::class.java).setup()
            waitUntil("failure toast") { ShadowToast.getTextOfLatestToast() == "Failed to load." }
        } finally {
            // Runs in finally so the backend comes back even when the toast never appears and the
            // wait fails.
            TestBackend.restart()
        }
    }
}
