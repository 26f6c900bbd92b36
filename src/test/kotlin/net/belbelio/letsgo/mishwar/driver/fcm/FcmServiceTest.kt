/*
 * Feeds hand-built RemoteMessage data maps straight into FcmService, one test per "status" value,
 * and checks what each push changed: the stored ride, notifications, dialogs, alarms, the stored
 * base URL, the login state and the activities started. Ride pushes are tested against accepted
 * ride 103, with the map screen open so that its subscribers receive the events. A push carrying
 * the other request id 999 has to notify towards previous rides and leave ride 103 untouched.
 * JUnit makes a new instance per test, so every test gets fresh backend data and a stored login
 * from the field initializers.
 */
package net.belbelio.letsgo.mishwar.driver.fcm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage

import java.util.Date

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.data.RideType
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.googleMap
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.text
import net.belbelio.letsgo.mishwar.driver.ui.broadcast.BroadcastMessageActivity
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp
import net.belbelio.letsgo.mishwar.driver.ui.previous_rides.PreviousRidesActivity
import net.belbelio.letsgo.mishwar.driver.waitUntil

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Jobs 25 and 26: the other pushes FcmService handles, and the token refresh. */
@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val data = TestBackend.fresh().also { logInAs(it) }
    /**
     * Seeds the ongoing ride and reads back what the pushes changed.
     */
    private val driverPersistence = DriverPersistenceManagerImp(app)
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var map: ActivityController<MapsActivity>? = null

    /** The driver's accepted ride 103, on the map screen (whose EventBus subscribers take the pushes' events). */
    private fun onRide103(): MapsActivity {
        // Pickup 15.55,32.54, destination Khartoum Airport at 15.59,32.56, price 200 and id 103;
        // the tests compare the pushes' changes against these values.
        driverPersistence.ongoingRide = RideDs(15.55, 32.54, "Riyadh, Khartoum", 15.59, 32.56, "Khartoum Airport",
            CarTypeDto(1, "Economy", "اقتصادي"), "Two bags", 200, Date(), RideStatus.accepted,
            "Mona Salih", "0933333333", RideType.twoPointRide, "BK-103", 103)
        // setup() runs create, start and resume, so the map screen is subscribed before the first
        // push arrives.
        return Robolectric.buildActivity(MapsActivity::class.java).setup().also { map = it }.get()
    }

    @After
    fun stopMap() {
        // Tests that never opened the map leave it null, so nothing runs.
        map?.pause()?.stop()
    }

    /**
     * Builds a new service for each push and calls onMessageReceived on the test thread, so the
     * push's effects are in place when the call returns.
     */
    private fun push(vararg fields: Pair<String, String>) =
        Robolectric.buildService(FcmService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*fields)))

    /** The intent the single notification shown opens; null when none is shown. */
    private fun notificationIntent(): Intent? = notificationManager.activeNotifications.singleOrNull()
        ?.let { shadowOf(it.notification.contentIntent).savedIntent }
        .also { notificationManager.cancelAll() }


    @Test
    fun passengerCancelledPush() {
        onRide103()
        push("status" to "1", "request_id" to "999")
        assertEquals(PreviousRidesActivity::class.java.name, notificationIntent()?.component?.className)
        assertEquals(103L, driverPersistence.ongoingRide?.id)

        // A cancellation for the ongoing ride clears it, and its notification opens the map
        // screen.
        push("status" to "1", "request_id" to "103")
        assertEquals(MapsActivity::class.java.name, notificationIntent()?.component?.className)
        assertNull(driverPersistence.ongoingRide)
        // The cancel message is read from the AppCompat alert the map screen shows.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.ride_cancelled), dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
    }

    @Test
    fun destinationChangedPush() {
        val map = onRide103()
        val screen = map.window.decorView
        // The change fields are shared; each push adds its own request_id.
        val change = arrayOf("status" to "4", "lat" to "15.61", "lng" to "32.52", "address" to "Bahri Station")
        push(*change, "request_id" to "999")
        assertEquals(PreviousRidesActivity::class.java.name, notificationIntent()?.component?.className)
        // The push for ride 999 left the stored destination as it was.
        assertEquals("Khartoum Airport", driverPersistence.ongoingRide?.destAddress)

        push(*change, "request_id" to "103")
        assertEquals(MapsActivity::class.java.name, notificationIntent()?.component?.className)
        assertEquals(15.61, driverPersistence.ongoingRide?.destLat)
        assertEquals("Bahri Station", screen.text(R.id.textDestPointAddress))
        // The second leg is worked out again to the new destination.
        val pickup = LatLng(15.55, 32.54)
        // The expected second leg is exactly two points, from the pickup to the new destination.
        val newLeg = listOf(pickup, LatLng(15.61, 32.52))
        assertEquals(newLeg, driverPersistence.ongoingRideRouteOptions.second?.points)
        // Only polylines starting at the pickup are kept; exactly one may remain, and it must be
        // the new leg, so the leg to the airport was removed.
        assertEquals(listOf(newLeg), map.googleMap().polylines.map { it.points }.filter { it.first() == pickup })
    }

    @Test
    fun priceChangedPush() {
        val screen = onRide103().window.decorView
        push("status" to "5", "request_id" to "999", "price" to "300", "discount" to "50")
        assertEquals(200, driverPersistence.ongoingRide?.price)

        push("status" to "5", "request_id" to "103", "price" to "300", "discount" to "50")
        // A price change for the ongoing ride posts no notification.
        assertNull(notificationIntent())
        assertEquals(300, driverPersistence.ongoingRide?.price)
        assertEquals(50, driverPersistence.discount)
        // The expected text starts with 350, the price plus the discount (300 + 50), followed by
        // the new price 300.
        assertEquals("350 300 SDG", screen.text(R.id.textPrice))
    }

    @Test
    fun setActivePush() {
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // With no car type stored, this push schedules no alarm.
        push("status" to "6")
        assertNull(shadowOf(alarmManager).nextScheduledAlarm)

        // Once a car type is stored, the same push schedules an alarm.
        driverPersistence.currentCarType = CarTypeDto(1, "Economy", "اقتصادي")
        push("status" to "6")
        assertNotNull(shadowOf(alarmManager).nextScheduledAlarm)
    }

    @Test
    fun baseUrlPush() {
        push("status" to "10", "url" to "http://api2.example:4567/")
        assertEquals("http://api2.example:4567/", Global.persistence.baseUrl)
    }

    @Test
    fun logoutPush() {
        push("status" to "11")
        assertFalse(Global.persistence.isLoggedIn)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component?.className)
        // Both flags must be set, so the login screen starts a new task and the old one is
        // cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
    }

    @Test
    fun broadcastPush() {
        // Of two messages not yet opened, the notification opens the later.
        push("status" to "20", "sub_version" to "1", "title" to "Fuel prices", "body" to "New fares from Monday")
        // notificationIntent() needs exactly one active notification, so this second message must
        // replace the first one's notification.
        push("status" to "20", "sub_version" to "1", "title" to "Eid holiday", "body" to "Offices close on Sunday")
        val activity = Robolectric.buildActivity(BroadcastMessageActivity::class.java, notificationIntent()).setup().get()
        assertEquals("Eid holiday", activity.window.decorView.text(R.id.messageTitle))
        assertEquals("Offices close on Sunday", activity.window.decorView.text(R.id.messageBody))
        activity.findViewById<View>(R.id.buttonDone).performClick()
        assertTrue(activity.isFinishing)

        // sub_version 0 is routed to previous rides rather than to the broadcast screen.
        push("status" to "20", "sub_version" to "0", "title" to "New ride", "body" to "A ride was dispatched to you")
        val incoming = notificationIntent()!!
        assertEquals(PreviousRidesActivity::class.java.name, incoming.component?.className)
        // The default of true means the extra has to be present and false.
        assertFalse(incoming.getBooleanExtra("show_previous_requests", true))
    }

    @Test
    fun tokenRefreshSendsTheToken() {
        // The token is uploaded off the test thread, so the test polls until driver 1's stored
        // token equals the instance-id token.
        Robolectric.buildService(FcmInstanceIdService::class.java).create().get().onTokenRefresh()
        waitUntil("token stored") { data.driver(1)?.fcmToken == FirebaseInstanceId.getInstance().token }
    }
}
