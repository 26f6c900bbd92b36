/*
 * Opens the payment log screen against fresh test data and checks how each row is bound: booking
 * id, signed amount and its colour, operation, date and balance after. A second test makes the log
 * request fail and then empties the session's tokens, expecting the error toast with the loading
 * view hidden, then the unauthorized toast. Rows are read only after the list is measured and laid
 * out, because view holders exist only for laid-out positions.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import backend.BackendStandIn
import backend.PaymentEntry

import java.text.SimpleDateFormat

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.waitForToast
import net.belbelio.letsgo.mishwar.driver.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 32: the payment log. */
@RunWith(RobolectricTestRunner::class)
class PaymentLogActivityTest {

    /**
     * Reads the one foreground colour span on a row's text; fails if the text is not Spanned or
     * has zero or several such spans.
     */
    private fun TextView.color() = (text as Spanned).getSpans(0, text.length, ForegroundColorSpan::class.java).single().foregroundColor

    @Test
    fun paymentLogListsTheEntriesWithAnAmount() {
        val data = TestBackend.fresh()
        logInAs(data)
        val now = System.currentTimeMillis()
        data.payments.add(PaymentEntry(1, -12.5, now, "RideDiscount", "Al Amarat Street 15", "University of Khartoum", "BK-104", 0.0))
        data.payments.add(PaymentEntry(1, 0.0, now - 1000, "RideChange", "", "", "BK-105", 0.0))
        val activity = Robolectric.buildActivity(PaymentLogActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.paymentLogRecyclerView)
        // Four rows are expected: the two entries added above plus two already in the fresh data.
        waitUntil("payment log") { list.adapter?.itemCount == 4 }
        list.measure(0, 0)
        // Laid out 4000 pixels tall so all four rows get view holders;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // the !! below would throw.
        list.layout(0, 0, 1080, 4000)
        val rows = (0 until 4).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        fun row(i: Int, id: Int) = rows[i].findViewById<TextView>(id)

        assertEquals("BK-104", row(0, R.id.bookingId).text.toString())
        // The amount -12.5 is shown with two decimals as -12.50; row 3 shows that a positive
        // amount gets a different colour.
        assertEquals("-12.50", row(0, R.id.amount).text.toString())
        assertEquals(0xffe84e40.toInt(), row(0, R.id.amount).color())
        assertEquals("RideDiscount", row(0, R.id.operation).text.toString())
        assertEquals(SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(now), row(0, R.id.date).text.toString())
        // This entry was added with a last value of 0.0, shown as --, while row 1 shows its
        // balance as 12.5 with no padding.
        assertEquals("--", row(0, R.id.balanceAfter).text.toString())

        assertEquals("BK-102", row(1, R.id.bookingId).text.toString())
        assertEquals("", row(1, R.id.operation).text.toString())
        assertEquals("12.5", row(1, R.id.balanceAfter).text.toString())

        assertEquals("50.00", row(3, R.id.amount).text.toString())
        assertEquals(0xff00acc1.toInt(), row(3, R.id.amount).color())
        assertEquals("AdminChangedBalance", row(3, R.id.operation).text.toString())

        // Scrolled through a list one row high, each row that comes back still shows its own entry.
        val height = rows[0].height
        // Positions 3, 0, 3 in a list one row high force holders to be recycled and rebound
        // between distant entries, so text left over from another entry fails the check.
        for ((position, operation) in listOf(3 to "AdminChangedBalance", 0 to "RideDiscount", 3 to "AdminChangedBalance")) {
            list.scrollToPosition(position)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, height)
            assertEquals(operation, list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.operation).text.toString())
        }
    }

    @Test
    fun aFailedPaymentLogReplyIsReported() {
        val data = TestBackend.fresh()
        logInAs(data)
        TestBackend.failures["/api/driver/v1/payments_log"] = BackendStandIn.Reply(500, mapOf("error" to "down"))
        val activity = Robolectric.buildActivity(PaymentLogActivity::class.java).setup().get()
        waitForToast("Error loading payment log")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingPaymentInfoDialog).visibility)

        // A session the backend no longer knows ends on the screen's unauthorized path.
        TestBackend.failures.clear()
        // Both token lists are emptied, so the backend data holds no token for this session.
        data.accessTokens.clear()
        data.refreshTokens.clear()
        Robolectric.buildActivity(PaymentLogActivity::class.java).setup()
        waitForToast("Unauthorized")
    }
}
