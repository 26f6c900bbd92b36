/*
 * Tests the driver dashboard against the backend and a payments gateway. The gateway is started
 * once per JVM, on the address that payments.example resolves to. Each test reloads the backend
 * data, logs a sample driver in with a stored identity, and opens the screen. It then polls the
 * main looper until the network replies have arrived, because OkHttp delivers them on its own
 * threads. Checks that the app makes locally assert the toast at once, while checks answered by
 * the backend wait for their toast.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import backend.BackendData
import backend.BackendStandIn
import backend.ListStatus
import backend.PaymentsGatewayStandIn
import backend.Step

import java.io.File
import java.net.InetAddress
import java.time.Duration

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.text
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginActivity
import net.belbelio.letsgo.mishwar.driver.waitForToast
import net.belbelio.letsgo.mishwar.driver.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The payments gateway stand-in where payments.example points (stubs/hosts), one per test JVM. */
private object Gateway {
    /**
     * Lazy, so the gateway starts only when a test first needs it; the object lives for the whole
     * JVM, so every later test shares it.
     */
    val standIn by lazy { PaymentsGatewayStandIn().start(InetAddress.getByName("payments.example").hostAddress) }
}

/** Jobs 29 to 31: the dashboard, balance transfer and pay. */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    /** Logs the sample driver in and stores the identity the login would have stored. */
    private fun logIn(data: BackendData, driverId: Long) {
        logInAs(data, driverId)
        val driver = data.driver(driverId)!!
        // The identity is built from the backend's record for the driver, so the name, phone and
        // email shown match the data.
        Global.persistence.identity = DriverDto(driver.fullName, driver.email, driver.phone, driver.isMale, driver.isEconomic, driver.imageUrl)
    }

    private fun openDashboard(): DashboardActivity {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // The car plate stays empty until the dashboard reply has been rendered, so a non-empty
        // plate means the figures are in.
        waitUntil("dashboard figures") { dashboard.text(R.id.carPlate) != "" }
        return dashboard
    }

    private fun Dialog.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun dashboardShowsIdentityAndFigures() {
        val data = TestBackend.fresh()
        logIn(data, 1)
        data.ride(101)!!.finishedAt = System.currentTimeMillis()
        data.ride(102)!!.finishedAt = System.currentTimeMillis()
        // With rides 101 and 102 finished and 103 completed, the expected figures are 3 rides, 2
        // of them completed; 2 of 3 is shown as 66%, so the fraction is cut rather than rounded.
        data.ride(103)!!.apply { status = ListStatus.completed; step = Step.completed; finishedAt = System.currentTimeMillis() }
        val dashboard = openDashboard()
        assertEquals("Ahmed Ali", dashboard.text(R.id.driverName))
        assertEquals("0912345678", dashboard.text(R.id.driverPhone))
        assertEquals("ahmed@example.com", dashboard.text(R.id.driverEmail))
        assertEquals(R.drawable.driver_placeholder, shadowOf(dashboard.findViewById<ImageView>(R.id.driverImage).drawable).createdFromResId)
        assertEquals("Toyota", dashboard.text(R.id.carType))
        assertEquals("KH 1234", dashboard.text(R.id.carPlate))
        assertEquals("Corolla 2015", dashboard.text(R.id.carModel))
        // The currency comes before the amount here, unlike the "12.50 SDG" of the map screen's
        // header.
        assertEquals("SDG12.50", dashboard.text(R.id.driverBalance))
        assertEquals("Total rides: 3", dashboard.text(R.id.totalRides))
        assertEquals("Completed rides: 2", dashboard.text(R.id.completedRides))
        assertEquals("Standard commission: 10.0 %", dashboard.text(R.id.driverCommission))
        assertEquals("Minimum active balance: 5.0", dashboard.text(R.id.minimumActiveBalance))
        assertEquals("66%", dashboard.text(R.id.completionRate))
        assertEquals("33%", dashboard.text(R.id.rejectionRate))
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.low_balance_alarm).visibility)
    }

    @Test
    fun balanceAtTheMinimumRaisesTheAlertAndAFixedCommissionShowsTheCurrency() {
        val data = TestBackend.fresh()
        logIn(data, 2)
        // The test name says a balance at the minimum, not only below it, raises the alert.
        data.driver(2)!!.balance = 5.0
        val dashboard = openDashboard()
        // A missing car model is shown as "---".
        assertEquals("---", dashboard.text(R.id.carModel))
        assertEquals("Economic commission: 5.0 SDG", dashboard.text(R.id.driverCommission))
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.low_balance_alarm).visibility)
        assertEquals(dashboard.getString(R.string.low_balance_message), ShadowDialog.getLatestDialog().text(android.R.id.message))
    }

    @Test
    fun withoutStoredIdentityTheDriverIsLoggedOut() {
        // Logs in without storing an identity, so the dashboard has to log the driver out.
        logInAs(TestBackend.fresh())
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val login = shadowOf(dashboard).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertFalse(Global.persistence.isLoggedIn)
        // the dashboard request already sent is let finish here, not in the next test
        waitUntil("dashboard reply") { dashboard.text(R.id.carPlate) != "" || ShadowToast.shownToastCount() > 0 }
    }

    @Test
    fun transferMovesBalanceAndShowsTheSuccessPanel() {
        val data = TestBackend.fresh()
        logIn(data, 1)
        val dashboard = openDashboard()
        dashboard.findViewById<View>(R.id.transferBalance).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // This number finds driver 2, Sara Hassan.
        dialog.findViewById<EditText>(R.id.recipientPhoneEditText).setText("+249923456789")
        dialog.findViewById<Button>(R.id.getRecipientInfoButton).performClick()
        waitUntil("recipient") { dialog.shown(R.id.transferBalanceLayout) }
        assertEquals("Sara Hassan", dialog.text(R.id.recipientNameTextView))
        // The transfer goes to the recipient shown, even when the phone field changed since.
        dialog.findViewById<EditText>(R.id.recipientPhoneEditText).setText("0999999999")
        dialog.findViewById<EditText>(R.id.balanceEditText).setText("5")
        dialog.findViewById<Button>(R.id.transferBalanceButton).performClick()
        waitUntil("success panel") { dialog.shown(R.id.transferSuccessfulLayout) }
        // Driver 1 went from 12.5 to 7.5 after sending 5, and the expected 45.0 for driver 2 means
        // 5 was added to 40.0.
        assertEquals(7.5, data.driver(1)!!.balance, 0.0)
        assertEquals(45.0, data.driver(2)!!.balance, 0.0)

        dialog.findViewById<Button>(R.id.dismissButton).performClick()
        // Dismissing the success panel reloads the dashboard, which then shows the new balance.
        waitUntil("reloaded balance") { dashboard.text(R.id.driverBalance) == "SDG7.50" }
    }

    @Test
    fun transferChecksPhoneRecipientAmountAndBalance() {
        val data = TestBackend.fresh()
        logIn(data, 1)
        val dashboard = openDashboard()
        dashboard.findViewById<View>(R.id.transferBalance).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val phone = dialog.findViewById<EditText>(R.id.recipientPhoneEditText)
        val find = dialog.findViewById<Button>(R.id.getRecipientInfoButton)
        val amount = dialog.findViewById<EditText>(R.id.balanceEditText)
        val transfer = dialog.findViewById<Button>(R.id.transferBalanceButton)

        // A seven-digit number is rejected locally, so the toast is checked at once, without
        // waiting.
        phone.setText("0912345")
        find.performClick()
        assertEquals("Incorrect phone number", ShadowToast.getTextOfLatestToast())
        // A well-formed but unknown number is rejected by the backend's reply, and the lookup form
        // stays shown.
        phone.setText("0999999999")
        find.performClick()
        waitUntil("recipient not found") { ShadowToast.getTextOfLatestToast() == "Recipient not found" }
        assertTrue(dialog.shown(R.id.checkDriverLayout))

        // A recipient with a photo (a file Picasso reads) ...
        val image = dialog.findViewById<ImageView>(R.id.recipientImage)
        // A file URI that Picasso can load from disk.
        data.driver(2)!!.imageUrl = File("src/main/res/drawable/ic_done.png").absoluteFile.toURI().toString()
        // This number, "+249923456789" and "0923456789" are three forms that all find driver 2.
        phone.setText("00249923456789")
        find.performClick()
        // Picasso hands its result on after a batching delay on the clock that Robolectric holds.
        waitUntil("recipient's photo") { ShadowSystemClock.advanceBy(Duration.ofMillis(50)); shadowOf(image.drawable).createdFromResId != R.drawable.driver_placeholder }
        amount.setText("0")
        // Zero is rejected locally, so this toast is also checked without waiting.
        transfer.performClick()
        assertEquals("Enter an amount greater than 0", ShadowToast.getTextOfLatestToast())
        amount.setText("10")
        // The backend refuses 10 although driver 1 holds 12.5; this toast comes from its reply,
        // hence the wait.
        transfer.performClick()
        waitUntil("insufficient balance") { ShadowToast.getTextOfLatestToast() == "Insufficient balance" }

        // ... then one without shows the placeholder, not the earlier photo.
        data.driver(2)!!.imageUrl = ""
        // Looks driver 2 up again, now with an empty image URL.
        phone.setText("0923456789")
        find.performClick()
        // The transfer form is still shown from the last lookup, so the wait is for the image.
        waitUntil("placeholder") { shadowOf(image.drawable).createdFromResId == R.drawable.driver_placeholder }
        // The name is the same, so only the image showed whether the second lookup was applied.
        assertEquals("Sara Hassan", dialog.text(R.id.recipientNameTextView))

        // The recipient's account is gone by the time of the transfer.
        data.drivers.remove(data.driver(2)!!)
        amount.setText("1")
        transfer.performClick()
        // The failed transfer brings the lookup form back.
        waitUntil("recipient gone") { ShadowToast.getTextOfLatestToast() == "Recipient not found" && dialog.shown(R.id.checkDriverLayout) }
        // The balance is unchanged, so nothing was moved.
        assertEquals(12.5, data.driver(1)!!.balance, 0.0)
    }

    @Test
    fun aFailedOrEmptyDashboardReplyIsReported() {
        logIn(TestBackend.fresh(), 1)
        // An HTTP 500 and a 200 whose body has status 3 must both end in the unknown-error toast
        // and a hidden spinner.
        for (reply in listOf(BackendStandIn.Reply(500, mapOf("error" to "down")), BackendStandIn.Reply(200, mapOf("status" to 3)))) {
            // Each reply stands in for the dashboard path's own answer until the next fresh().
            TestBackend.failures["/api/driver/v1/dashboard_info"] = reply
            // Clears the toast of the previous loop pass, so the wait cannot match it.
            ShadowToast.reset()
            val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
            waitForToast(dashboard.getString(R.string.unknown_error))
            assertEquals(View.GONE, dashboard.findViewById<View>(R.id.dashboardProgressDialog).visibility)
        }
    }

    @Test
    fun payOpensTheGatewaysPaymentPage() {
        val data = TestBackend.fresh()
        logIn(data, 1)
        // Touching the gateway here starts it before the pay request is sent.
        val gateway = Gateway.standIn
        val dashboard = openDashboard()
        dashboard.findViewById<View>(R.id.payButton).performClick()
        // Peeks without popping, so nextStartedActivity below still returns the intent.
        waitUntil("payment page") { shadowOf(dashboard).peekNextStartedActivity() != null }
        val page = shadowOf(dashboard).nextStartedActivity
        assertEquals(PaymentWebActivity::class.java.name, page.component!!.className)
        // The last JSON body the gateway received, which carries the logged-in driver's name,
        // license and balance.
        val posted = gateway.posted.last()
        assertEquals("Ahmed Ali", posted.get("driverName").asString)
        assertEquals("LIC-1001", posted.get("license").asString)
        assertEquals(12.5, posted.get("balance").asDouble, 0.0)
        val url = page.getStringExtra("url")!!
        assertTrue(url, url.startsWith("https://payments.example/pay/"))

        val web = Robolectric.buildActivity(PaymentWebActivity::class.java, page).setup().get()
        // PaymentWebActivity sets the WebView as its whole content view, so it is the content
        // frame's first child.
        val webView = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        // The gateway is shared by the JVM, so the finally block clears the failure even if the
        // wait times out.
        gateway.failWith = 500
        try {
            dashboard.findViewById<View>(R.id.payButton).performClick()
            waitForToast(dashboard.getString(R.string.unknown_error))
        } finally {
            gateway.failWith = null
        }
        // The spinner is hidden again after the failed payment.
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.dashboardProgressDialog).visibility)
    }
}
