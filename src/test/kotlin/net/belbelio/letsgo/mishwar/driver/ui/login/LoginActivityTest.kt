/*
 * Drives the login screen through the tryLogin helper and checks each outcome: a good login stores
 * a normalised identity and opens the map, bad input is refused locally, and wrong credentials, an
 * outdated app or a stopped backend each show their own message. It also checks that a logged-in
 * driver skips the form, that a cached email is filled in, and that the forgotten-password dialog
 * and the terms link start outside intents. Results are read from Global.persistence, the activity
 * shadow and ShadowToast.
 */
package net.belbelio.letsgo.mishwar.driver.ui.login

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.tryLogin
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity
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
import org.robolectric.shadows.ShadowToast

/** Jobs 2 and 3: logging in, its error paths, forgotten password and terms. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own fresh data from
     * this initializer.
     */
    private val data = TestBackend.fresh()

    @Test
    fun loginStoresTheIdentityAndOpensTheMap() {
        // The email has a leading space and capitals; the checks below expect it saved trimmed and
        // lower-cased.
        val activity = tryLogin(" Ahmed@Example.com", "secret123")
        waitUntil("map opened") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MapsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The login screen finishes once it has started the map.
        assertTrue(activity.isFinishing)
        assertTrue(Global.persistence.isLoggedIn)
        assertEquals("ahmed@example.com", Global.persistence.identity?.email)
        assertEquals("ahmed@example.com", Global.persistence.cachedLoggedInUsername)
        // The device's Firebase token is expected to equal the one recorded for driver 1 after
        // login.
        assertEquals(data.driver(1)?.fcmToken, com.google.firebase.iid.FirebaseInstanceId.getInstance().token)
    }

    @Test
    fun invalidInputIsRefusedBeforeAnyCall() {
        // These toasts are read at once with no wait, so validation has to happen on the click
        // itself, before any request.
        tryLogin("", "secret123")
        assertEquals("No Field can be empty", ShadowToast.getTextOfLatestToast())
        tryLogin("ahmed@example", "secret123")
        assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordShowsNoAccount() {
        val activity = tryLogin("ahmed@example.com", "wrong")
        waitForToast(activity.getString(R.string.no_account_with_credentials))
        assertFalse(Global.persistence.isLoggedIn)
    }

    @Test
    fun outdatedVersionShowsTheDialog() {
        // Raising the minimum version to 2 makes login show the outdated-version dialog instead of
        // going on.
        data.minVersionCode = 2
        val activity = tryLogin("ahmed@example.com", "secret123")
        waitUntil("outdated dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.outdated_version_message), dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
    }

    @Test
    fun backendDownShowsConnectionError() {
        // The finally block restarts the backend even if the toast check fails.
        TestBackend.stop()
        try {
            val activity = tryLogin("ahmed@example.com", "secret123")
            waitForToast(activity.getString(R.string.connection_error))
        } finally {
            TestBackend.restart()
        }
    }

    @Test
    fun loggedInDriverGoesStraightToTheMap() {
        logInAs(data)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Read without waiting: a logged-in driver is sent to the map during setup itself.
        assertEquals(MapsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun cachedEmailIsFilledIn() {
        Global.persistence.cachedLoggedInUsername = "sara@example.com"
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("sara@example.com", activity.findViewById<EditText>(R.id.email).text.toString())
    }

    @Test
    fun forgotPasswordDialsSupportAndTermsOpenTheBrowser() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.forgetPassword).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming the dialog opens the dialer with a tel: number; the terms link then opens a
        // view intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("dialer") { shadowOf(activity).peekNextStartedActivity() != null }
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5555", dial.dataString)

        activity.findViewById<TextView>(R.id.termsAndConditions).performClick()
        val browse = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("http://rides.example/terms", browse.dataString)
    }
}
