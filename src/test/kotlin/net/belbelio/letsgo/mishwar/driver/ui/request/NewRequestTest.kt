/*
 * Tests the driver's answer to a pushed ride request from end to end. A fixed field map is fed to
 * FcmService, and the intent it starts opens NewRequestActivity under Robolectric. The tests tap
 * views, advance the main looper and poll with waitUntil, then check the same ride in TestBackend
 * and in DriverPersistenceManagerImp. Location has to be set through driverAt before a push,
 * because the screen reads the GPS provider once it opens. BeepCounter's static count is reset per
 * test, and any MapsActivity a test builds is kept in mapScreen so it can be stopped afterwards.
 */
package net.belbelio.letsgo.mishwar.driver.ui.request

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.Ringtone
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import backend.ListStatus
import backend.Step

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.commons.data.IncomingRequestDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.data.RideType
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.fcm.FcmService
import net.belbelio.letsgo.mishwar.driver.googleMap
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.message
import net.belbelio.letsgo.mishwar.driver.press
import net.belbelio.letsgo.mishwar.driver.text
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsIntent
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp
import net.belbelio.letsgo.mishwar.driver.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** Counts the beeps NewRequestActivity plays (Robolectric has no sound to check). */
@Implements(Ringtone::class)
class BeepCounter {
    /**
     * Replaces Ringtone.play while the shadow is active, so each beep only increments the shared
     * count and plays nothing.
     */
    @Implementation
    fun play() {
        beeps++
    }

    /**
     * The count is kept in the companion so the tests can read it without an instance; the test
     * class's init sets it back to 0.
     */
    companion object {
        var beeps = 0
    }
}

/** Jobs 13 to 18: a new ride request pushed by the backend, and the driver's answer to it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BeepCounter::class])
class NewRequestTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so every test starts on a fresh backend
     * with the driver already logged in.
     */
    private val data = TestBackend.fresh().also { logInAs(it) }
    private val driverPersistence = DriverPersistenceManagerImp(app)

    /**
     * Set only by tests that build MapsActivity; it stays null otherwise, and stopMap then does
     * nothing.
     */
    private var mapScreen: ActivityController<MapsActivity>? = null

    @After
    fun stopMap() {
        // Its EventBus registration would outlive the test.
        mapScreen?.pause()?.stop()
    }

    /**
     * Runs once per test instance, before that test's body.
     */
    init {
        // Robolectric decodes no media: the beep's player is told its length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        BeepCounter.beeps = 0
    }

    /** Delivers the push Firebase brings for the backend's waiting ride 104 (with [changes]); returns the started screen's intent. */
    private fun push(vararg changes: Pair<String, String>): Intent {
        // The fields of ride 104 as a push carries them; ordering them in a linked map keeps the
        // payload order stable.
        val fields = linkedMapOf(
            "status" to "0", "request_id" to "104", "ride_type" to "twoPointRide",
            "car_type_id" to "1", "car_type_name_en" to "Economy", "car_type_name_ar" to "اقتصادي",
            "pickup_lat" to "15.51", "pickup_lng" to "32.58", "pickup_address" to "Al Amarat Street 15",
            "dest_lat" to "15.53", "dest_lng" to "32.55", "dest_address" to "University of Khartoum",
            "price" to "150", "time" to "now", "passenger_name" to "Yousif Adam",
            "passenger_phone" to "0944444444", "booking_key" to "BK-104"
        )
        // A pair with an existing key overrides that key, e.g. "request_id" to "105"; a new key
        // such as "discount" or "search_radius" is added.
        fields.putAll(changes)
        // Creates the service through its lifecycle and hands it the message directly, with no
        // Firebase delivery.
        Robolectric.buildService(FcmService::class.java).create().get().onMessageReceived(RemoteMessage(fields))
        // Takes the first started intent that has not yet been taken, which also removes it from
        // the queue that later checks read.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * setup() drives the activity through create, start and resume, so the views are filled before
     * any assertion.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(NewRequestActivity::class.java, intent).setup().get()

    private fun driverAt(lat: Double, lng: Double) {
        // Without these permissions, asking for the last known location throws SecurityException,
        // and no location would reach the screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Becomes the GPS provider's last known location, which is what the request screen picks
        // up when it asks for updates.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    /**
     * Throws if no dialog has been shown yet or if the latest one is not an androidx AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Searches depth-first, checking the view itself before its children, and returns the first
     * EditText found; null when the tree holds none.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).mapNotNull { group.getChildAt(it).editText() }.firstOrNull() }

    @Test
    fun newRequestPushOpensTheRequestScreen() {
        driverAt(15.50, 32.58)
        val intent = push("discount" to "20")

        assertEquals(104L, driverPersistence.incomingRequest?.rideDs?.id)
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(app.getString(R.string.received_new_request),
            shadowOf(notificationManager.activeNotifications.single().notification).contentTitle)
        assertEquals(NewRequestActivity::class.java.name, intent.component?.className)

        val activity = open(intent)
        // Lets posted work run: the location fix, the map-loaded callback and the route drawing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("Al Amarat Street 15", activity.text(R.id.text_pickup))
        assertEquals("University of Khartoum", activity.text(R.id.text_dest))
        assertEquals("Now", activity.text(R.id.text_time))
        // A positive discount is added to the price: 150 + 20 = 170.
        assertEquals("170 SDG (20 SDG as bonus)", activity.text(R.id.text_price))
        assertEquals("Economy", activity.text(R.id.carTypeText))
        // 0.01 degree of latitude between driver and pickup at the same longitude is about 1.11
        // km.
        assertEquals("1.11 Km", activity.text(R.id.text_distance))
        val (current, pickup, dest) = listOf(LatLng(15.50, 32.58), LatLng(15.51, 32.58), LatLng(15.53, 32.55))
        // Compared as a set, so the order in which the two legs (driver to pickup, pickup to
        // destination) are drawn does not matter.
        assertEquals(setOf(listOf(current, pickup), listOf(pickup, dest)), activity.googleMap().polylines.map { it.points }.toSet())
    }

    @Test
    fun timeAndPriceTextsFollowTheRide() {
        // The extra 30 s keeps the time inside the fifth minute while the test runs, so the text
        // stays "In 5 minutes".
        val time = System.currentTimeMillis() + 5 * 60_000 + 30_000
        val scheduled = open(push("time" to "$time", "discount" to "-10"))
        assertEquals("In 5 minutes", scheduled.text(R.id.text_time))
        assertEquals(SimpleDateFormat("EEE, d, MMM  H:m:s", Locale.US).format(Date(time)), scheduled.text(R.id.text_time_date_format))
        // A negative discount is shown as a penalty, but the price text stays at 150, unlike a
        // bonus.
        assertEquals("150 SDG (10 SDG as penalty)", scheduled.text(R.id.text_price))
        assertEquals("150 SDG", open(push()).text(R.id.text_price))

        // An openRide has no fixed price, so "metered ride" takes the place of the amount, with
        // any bonus or penalty still appended.
        val metered = arrayOf("request_id" to "105", "ride_type" to "openRide", "car_type_id" to "2", "car_type_name_en" to "Comfort")
        assertEquals("metered ride (20 SDG as bonus)", open(push(*metered, "discount" to "20")).text(R.id.text_price))
        assertEquals("metered ride (10 SDG as penalty)", open(push(*metered, "discount" to "-10")).text(R.id.text_price))
        val plain = open(push(*metered))
        assertEquals("metered ride", plain.text(R.id.text_price))
        assertEquals("Comfort", plain.text(R.id.carTypeText))
    }

    @Test
    fun acceptingStoresTheRideAndOpensTheMapWithIt() {
        val activity = open(push("discount" to "20"))
        // Tapping the timer bar is how the request is accepted.
        activity.findViewById<ProgressBar>(R.id.bar_timer).performClick()
        waitUntil("ride accepted") { activity.isFinishing }
        // Waits for the reply dialog to close, so the assertions below run after the screen has
        // handled the answer.
        waitUntil("reply handled") { !ShadowDialog.getLatestDialog().isShowing }
        // Once accepted, no second answer is offered.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.text_reject).visibility)

        assertEquals(Step.accepted, data.ride(104)?.step)
        assertEquals(1L, data.ride(104)?.driverId)
        val ride = driverPersistence.ongoingRide!!
        assertEquals(104L, ride.id)
        assertEquals(RideStatus.accepted, ride.status)
        assertEquals(20, driverPersistence.discount)
        val mapIntent = shadowOf(activity).nextStartedActivity
        assertEquals(MapsIntent.fromNewRequest.name, mapIntent.getStringExtra("from"))

        // Kept in mapScreen so stopMap pauses and stops it after the test.
        val map = Robolectric.buildActivity(MapsActivity::class.java, mapIntent).setup().also { mapScreen = it }.get()
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.secondaryRideInfoLayout).visibility)
        assertEquals("Yousif Adam", map.text(R.id.textPassengerName))
        assertEquals("University of Khartoum", map.text(R.id.textDestPointAddress))
    }

    @Test
    fun acceptRefusedOrUnreachable() {
        // Ride 102 was cancelled: the backend refuses it (status 1).
        val refused = open(push("request_id" to "102"))
        refused.findViewById<ProgressBar>(R.id.bar_timer).performClick()
        // A safe cast is used because another dialog may be the latest one while the reply is
        // still pending.
        waitUntil("failed-to-accept dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(app.getString(R.string.failed_to_accept_ride), latestAlert().message())
        latestAlert().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(MapsActivity::class.java.name, shadowOf(refused).nextStartedActivity.component?.className)
        assertTrue(refused.isFinishing)
        // A refused ride is never stored as the ongoing ride.
        assertNull(driverPersistence.ongoingRide)

        val activity = open(push())
        // While the backend is down the accept call fails; restarting it in finally keeps a failed
        // wait from leaving it stopped.
        TestBackend.stop()
        try {
            activity.findViewById<ProgressBar>(R.id.bar_timer).performClick()
            waitUntil("connection error toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.connection_error) }
        } finally {
            TestBackend.restart()
        }
        // Runs the work posted after the failure, which resets the accept label.
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.accept), activity.text(R.id.text_accept))
        assertFalse(activity.isFinishing)
        // Pending again: a second tap is sent.
        activity.findViewById<ProgressBar>(R.id.bar_timer).performClick()
        waitUntil("ride accepted") { activity.isFinishing }
        assertEquals(Step.accepted, data.ride(104)?.step)
    }

    @Test
    fun rejectingSendsTheAnswerAndCloses() {
        val activity = open(push())
        activity.findViewById<TextView>(R.id.text_reject).performClick()
        waitUntil("screen closed") { activity.isFinishing }
        waitUntil("reply handled") { !ShadowDialog.getLatestDialog().isShowing }
        // Rejecting reaches the backend through the accept endpoint, which is why the call count
        // below filters on that path.
        assertEquals(ListStatus.driverRejected, data.ride(104)?.status)
        assertNull(driverPersistence.ongoingRide)
        // The answer is sent once, and the screen doesn't offer the request again.
        assertEquals(1, TestBackend.calls.count { it == "/api/driver/v1/accept" })
        assertEquals(app.getString(R.string.rejecting_ride), activity.text(R.id.text_accept))
    }

    /**
     * 20 seconds in all: the display starts at 19, drops by one each second, and the screen closes
     * one second after showing 0.
     */
    @Test
    fun countdownBeepsOnEvenSecondsAndClosesTheScreen() {
        val activity = open(push())
        assertEquals("19" to 0, activity.text(R.id.secondsRemaining) to BeepCounter.beeps)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The count rises only on even values: from 18 down to 0 that is 18, 16, …, 2, 0, ten
        // beeps.
        assertEquals("18" to 1, activity.text(R.id.secondsRemaining) to BeepCounter.beeps)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("17" to 1, activity.text(R.id.secondsRemaining) to BeepCounter.beeps)
        ShadowLooper.idleMainLooper(17, TimeUnit.SECONDS)
        assertEquals("0" to 10, activity.text(R.id.secondsRemaining) to BeepCounter.beeps)
        assertFalse(activity.isFinishing)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mapResumeReopensAFreshRequestAndDropsAStaleOne() {
        // Drains started intents until it finds one for the request screen; null once the queue is
        // empty.
        fun startedRequestScreen() = generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.className == NewRequestActivity::class.java.name }
        // push already took its own started intent, so the one found below can only come from
        // MapsActivity reopening the stored request.
        push("search_radius" to "5")
        val map = Robolectric.buildActivity(MapsActivity::class.java).setup().also { mapScreen = it }
        val reopened = startedRequestScreen()!!
        assertEquals(104L, Gson().fromJson(reopened.getStringExtra("ride"), RideDs::class.java).id)
        // The radius from the push is passed on as a double extra.
        assertEquals(5.0, reopened.getDoubleExtra("search_radius", 0.0), 0.0)

        val stored = driverPersistence.incomingRequest!!
        // Moves the request time 21 s back, past the 20-second answer window, so the map should
        // treat it as stale.
        driverPersistence.incomingRequest = IncomingRequestDs(stored.rideDs, Date(stored.requestTime.time - 21_000), stored.isNow, stored.discount)
        // Pausing and resuming repeats the check that the map makes on resume.
        map.pause().resume()
        assertNull(driverPersistence.incomingRequest)
        assertNull(startedRequestScreen())
    }

    @Test
    fun requestBeyondTheSearchRadiusIsDropped() {
        // The pickup is about 13 km away from here, more than the radius of 5 sent with the push.
        driverAt(15.60, 32.50)
        val activity = open(push("search_radius" to "5"))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("Request is too far", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertNull(driverPersistence.incomingRequest)

        // The location polling stopped: a request pushed later stays stored, and no toast repeats.
        push("request_id" to "105")
        // Five seconds of looper time would be enough to show the toast again if the location
        // polling were still running.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(105L, driverPersistence.incomingRequest?.rideDs?.id)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun unpaidCompletedRideIsPaidBeforeTheNewRequest() {
        // The backend's ride 103 is finished but not paid, matching the ongoing completed ride
        // stored below with a price of 200.
        data.ride(103)!!.apply { step = Step.completed; status = ListStatus.completed }
        driverPersistence.ongoingRide = RideDs(15.55, 32.54, "Riyadh, Khartoum", 15.59, 32.56, "Khartoum Airport",
            CarTypeDto(1, "Economy", "اقتصادي"), "Two bags", 200, Date(), RideStatus.completed,
            "Mona Salih", "0933333333", RideType.twoPointRide, "BK-103", 103)

        open(push())
        // Types the amount into the first EditText of the payment dialog and confirms it.
        fun pay(amount: String) {
            latestAlert().apply { window!!.decorView.editText()!!.setText(amount) }
                .press(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals(app.getString(R.string.prompt_payment_amount), latestAlert().message())
        // 150 is below the price of 200, so the amount is refused.
        pay("150")
        assertEquals(app.getString(R.string.payment_less_than_price), latestAlert().message())
        latestAlert().press(DialogInterface.BUTTON_POSITIVE)
        // 251 is more than 50 above the price of 200 and is refused; 220 is within that range.
        pay("251")
        assertEquals(app.getString(R.string.amount_cannot_be_50_more), latestAlert().message())
        latestAlert().press(DialogInterface.BUTTON_POSITIVE)
        pay("220")
        // The amount paid above the price is reported as deducted: 220 − 200 = 20.
        assertEquals("20 ${app.getString(R.string.will_be_deducted)}", latestAlert().message())
        latestAlert().press(DialogInterface.BUTTON_POSITIVE)

        waitUntil("ride paid") { driverPersistence.ongoingRide == null }
        // The backend records the amount typed in, not the ride's price.
        assertEquals(220.0, data.ride(103)?.payment)
        assertTrue(data.ride(103)!!.paid)
    }
}
