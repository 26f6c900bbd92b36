/*
 * Runs the map screen of a logged-in driver under Robolectric against test backend data: the
 * version card, going active and inactive, location permission and GPS, the balance header, the
 * incoming-rides badge, the drawer, logout and the network banner. Background location is covered
 * through the Alarm receiver, AlarmService, LocationUpdateService and the boot and GPS receivers,
 * with started services and scheduled alarms read back from shadows. Most tests first call
 * logInWithLocation, then open the map through openMapController, which keeps the controller so
 * closeMap can tear the activity down after each test. The car type saved in
 * DriverPersistenceManagerImp decides whether the map opens already active.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import backend.BackendData
import backend.BackendStandIn
import backend.ListStatus
import backend.Step

import com.google.android.material.navigation.NavigationView

import java.util.Date
import java.util.concurrent.TimeUnit

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.data.RideType
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.message
import net.belbelio.letsgo.mishwar.driver.press
import net.belbelio.letsgo.mishwar.driver.ui.about.AboutActivity
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.DashboardActivity
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.info.PaymentInfoActivity
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp
import net.belbelio.letsgo.mishwar.driver.ui.map.service.Alarm
import net.belbelio.letsgo.mishwar.driver.ui.map.service.AlarmService
import net.belbelio.letsgo.mishwar.driver.ui.map.service.AutoStart
import net.belbelio.letsgo.mishwar.driver.ui.map.service.LocationUpdateService
import net.belbelio.letsgo.mishwar.driver.ui.previous_rides.PreviousRidesActivity
import net.belbelio.letsgo.mishwar.driver.waitForToast
import net.belbelio.letsgo.mishwar.driver.waitUntil

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo

/** Jobs 4 to 12: the map screen of a logged-in driver without a ride, and its background location. */
@RunWith(RobolectricTestRunner::class)
class MapsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Car type id 1, Economy; saving it as the current car type before opening the map makes the
     * driver start active.
     */
    private val economy = CarTypeDto(1, "Economy", "اقتصادي")
    /**
     * Set by openMapController; stays null when a test never opens the map that way, and then
     * closeMap does nothing.
     */
    private var controller: ActivityController<MapsActivity>? = null

    @After
    fun closeMap() {
        // Takes the map through the rest of its lifecycle so one test's screen is torn down before
        // the next test starts.
        controller?.pause()?.stop()?.destroy()
    }

    /** Logs the driver in with location granted, GPS on and (when [located]) a fix. */
    private fun logInWithLocation(data: BackendData, driverId: Long = 1, located: Boolean = true) {
        logInAs(data, driverId)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Skipped when located is false, so the map opens with GPS on but no fix yet.
        if (located) setLocation()
    }

    /**
     * Every fix is the same point with the current time; tests compare a driver's lat with 15.55
     * to see that it was sent.
     */
    private fun setLocation() = shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 15.55
        longitude = 32.53
        time = System.currentTimeMillis()
    })

    private fun openMapController() = Robolectric.buildActivity(MapsActivity::class.java).setup().also { controller = it }

    private fun openMap(): MapsActivity = openMapController().get()

    private fun MapsActivity.primaryButton() = findViewById<Button>(R.id.button_primary)

    /**
     * Only a dialog that is still showing counts, so an earlier dismissed dialog gives null
     * instead of a stale match.
     */
    private fun latestAlert(): AlertDialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? AlertDialog

    /** Robolectric draws no frames by itself: draw the screen for a second so the drawer's slide runs. */
    private fun drawFrames(activity: MapsActivity) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // 50 frames of 20 ms advance the main looper by one second in all.
        repeat(50) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            root.draw(canvas)
        }
    }

    /**
     * Each nextStartedService call removes one intent and the sequence ends at null, so this
     * drains the queue; tests also call it just to discard older intents.
     */
    private fun startedServiceIntents(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun versionCheckShowsTheOutdatedCardWithSkip() {
        val data = TestBackend.fresh()
        // A newer latest version alone shows the card with the skip option.
        data.latestVersionCode = 2
        logInWithLocation(data)
        val activity = openMap()
        val card = activity.findViewById<View>(R.id.outdatedAppCardView)
        waitUntil("outdated card") { card.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.skipUpdateTextView).visibility)

        activity.findViewById<View>(R.id.updateAppButton).performClick()
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        // Without a store app only the web page opens.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // With activity checks on, starting an intent nothing resolves throws, so the store intent
        // fails and the screen is expected to fall back to the web intent registered above.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.updateAppButton).performClick()
        assertEquals(web.dataString, shadowOf(activity).nextStartedActivity.dataString)

        activity.findViewById<View>(R.id.skipUpdateTextView).performClick()
        // Skipping hides the card, and the driverCompletedDialog view stays hidden as well.
        assertEquals(View.GONE, card.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.driverCompletedDialog).visibility)
    }

    @Test
    fun versionBelowTheMinimumOffersNoSkip() {
        val data = TestBackend.fresh()
        // With the minimum version raised the update is required, so no skip is offered.
        data.minVersionCode = 2
        logInWithLocation(data)
        val activity = openMap()
        waitUntil("outdated card") { activity.findViewById<View>(R.id.outdatedAppCardView).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.skipUpdateTextView).visibility)
    }

    @Test
    fun goingActiveWithTwoCarTypesAsksWhichAndSendsTheLocation() {
        val data = TestBackend.fresh()
        logInWithLocation(data)
        val activity = openMap()
        assertEquals("Go active", activity.primaryButton().text.toString())
        // Drains services started while the map opened, so the start intent searched for later
        // comes from going active.
        startedServiceIntents()
        // Assigns ride 104 to this driver as well; the badge check at the end of the test counts
        // it.
        data.ride(104)!!.driverId = 1

        activity.primaryButton().performClick()
        waitUntil("car type dialog") { latestAlert()?.message() == activity.getString(R.string.enable_economic_dialog) }
        val dialog = latestAlert()!!
        // Driver 1 has two car types: the positive button takes both, the negative only Economy,
        // and taking both shows Active (Comfort) with car type 2.
        assertEquals("Comfort + Economy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals("Economy", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        dialog.press(DialogInterface.BUTTON_POSITIVE)

        waitUntil("active state") { activity.primaryButton().text.toString() == "Active (Comfort)" }
        val driver = data.driver(1)!!
        assertTrue(driver.active)
        assertEquals(2, driver.activeCarTypeId)
        assertEquals(15.55, driver.lat!!, 1e-9)
        // The chosen car type is saved on the device as well as on the backend.
        assertEquals(2, DriverPersistenceManagerImp(app).currentCarType.id)
        val alarm = shadowOf(alarmManager).nextScheduledAlarm!!
        // The alarm repeats every 60 000 ms, one minute, and fires the Alarm receiver.
        assertEquals(60_000L, alarm.interval)
        assertEquals(ComponentName(app, Alarm::class.java), shadowOf(alarm.operation).savedIntent.component)

        // The location service started by the alarm posts the active notification.
        val start = startedServiceIntents().last { it.getBooleanExtra("start", false) }
        // Built from the last start intent with start=true, so the service runs as the alarm would
        // start it.
        val service = Robolectric.buildService(LocationUpdateService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Receiving Comfort ride requests", notification.extras.getCharSequence("android.text").toString())

        // Rides 103 and 104 now wait for this driver: the incoming-rides check shows both.
        waitUntil("badge") { activity.findViewById<TextView>(R.id.incomingRidesNotificationTextView).text.toString() == "2" }
    }

    @Test
    fun goingActiveWithOnlyTheMainTypeNeedsALocation() {
        val data = TestBackend.fresh()
        // Driver 2 has a single car type, so going active asks no question, but with no fix it
        // stops at the no-location dialog.
        logInWithLocation(data, driverId = 2, located = false)
        val activity = openMap()

        activity.primaryButton().performClick()
        waitUntil("no location dialog") { latestAlert()?.message() == activity.getString(R.string.location_not_available) }
        assertFalse(data.driver(2)!!.active)
        assertEquals("Go active", activity.primaryButton().text.toString())

        // After the dialog is closed and a fix arrives, a second click goes active straight away
        // as Rickshaw.
        latestAlert()!!.press(DialogInterface.BUTTON_POSITIVE)
        setLocation()
        activity.primaryButton().performClick()
        waitUntil("active state") { activity.primaryButton().text.toString() == "Active (Rickshaw)" }
        assertEquals(3, data.driver(2)!!.activeCarTypeId)
    }

    @Test
    fun goingActiveCarriesOnOnceTheDriverTurnsTheGpsOn() {
        val data = TestBackend.fresh()
        logInWithLocation(data, driverId = 2)
        // GPS is turned off after login, so the map opens with permission and a fix but the
        // provider disabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = openMap()
        // Drains earlier for-result starts so the next one read is the one made by the click.
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList()
        activity.primaryButton().performClick()
        var asked: Intent? = null
        waitUntil("location settings asked") { asked = shadowOf(activity).nextStartedActivityForResult?.intent; asked != null }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked!!.action)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The result comes in after GPS is back on; the screen then goes active with no second
        // click.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null)
        waitUntil("active state") { activity.primaryButton().text.toString() == "Active (Rickshaw)" }
    }

    @Test
    fun aDeniedLocationPermissionIsNotAskedForAgainAtOnce() {
        // No location permission is granted here, so opening the map requests it.
        logInAs(TestBackend.fresh())
        val activity = openMap()
        val asked = shadowOf(activity).lastRequestedPermission!!
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // The same request object means no new permission request followed the denial.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun goingInactiveAfterConfirming() {
        val data = TestBackend.fresh()
        logInWithLocation(data)
        // A saved Economy car type makes the map open already active.
        DriverPersistenceManagerImp(app).currentCarType = economy
        val activity = openMap()
        waitUntil("active state") { activity.primaryButton().text.toString() == "Active (Economy)" }
        assertTrue(data.driver(1)!!.active)
        assertNotNull(shadowOf(alarmManager).nextScheduledAlarm)
        // Drains earlier service starts so last() below sees the one sent by going inactive.
        startedServiceIntents()

        activity.primaryButton().performClick()
        val dialog = latestAlert()!!
        assertEquals(activity.getString(R.string.disable_active_dialog), dialog.message())
        dialog.press(DialogInterface.BUTTON_POSITIVE)

        // Button, saved car type and alarm change as soon as the dialog is confirmed; only the
        // backend flag is waited for.
        assertEquals("Go active", activity.primaryButton().text.toString())
        assertEquals(CarTypeDto.Inactive, DriverPersistenceManagerImp(app).currentCarType)
        assertNull(shadowOf(alarmManager).nextScheduledAlarm)
        // getBooleanExtra defaults to true here, so the last started service passes only if it
        // carries start=false explicitly.
        assertFalse(startedServiceIntents().last().getBooleanExtra("start", true))
        waitUntil("inactive on the server") { !data.driver(1)!!.active }
    }

    @Test
    fun alarmStartsTheLocationServiceWhichSendsTheLocation() {
        val data = TestBackend.fresh()
        logInWithLocation(data)
        DriverPersistenceManagerImp(app).currentCarType = economy
        // Ride 103 is under way with the passenger on board: the server meters the ride whose id is sent.
        val ride = data.ride(103)!!.apply { status = ListStatus.accepted; step = Step.passengerOnBoard }
        // The driver starts at latitude 15.50, so a change to 15.55 shows the service sent the
        // simulated fix.
        data.driver(1)!!.apply { active = true; lat = 15.50; lng = 32.53 }
        DriverPersistenceManagerImp(app).ongoingRide = RideDs(15.55, 32.54, ride.pickupAddress, 15.59, 32.56, ride.destAddress,
            economy, "", 200, Date(), RideStatus.passengerOnBoard, ride.passengerName, ride.passengerPhone, RideType.twoPointRide,
            ride.bookingKey, 103)

        // Fires the Alarm receiver by hand; it is expected to start LocationUpdateService with
        // start=true.
        Alarm().onReceive(app, Intent(app, Alarm::class.java))
        val start = shadowOf(app).nextStartedService
        assertTrue(start.getBooleanExtra("start", false))
        val controller = Robolectric.buildService(LocationUpdateService::class.java, start).create().startCommand(0, 1)
        waitUntil("location sent") { data.driver(1)!!.lat == 15.55 }
        // The car type sent with the location is Economy, id 1.
        assertEquals(1, data.driver(1)!!.activeCarTypeId)
        assertEquals(5.56, ride.meterKm, 0.01)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

        // The same service instance then gets start=false, which stops its foreground state.
        controller.withIntent(Intent(app, LocationUpdateService::class.java).putExtra("start", false)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)

        // An inactive car type sends nothing and posts no notification.
        data.driver(1)!!.lat = null
        DriverPersistenceManagerImp(app).currentCarType = CarTypeDto.Inactive
        val idle = Robolectric.buildService(LocationUpdateService::class.java, start).create().startCommand(0, 1).get()
        assertNull(shadowOf(idle).lastForegroundNotification)
        assertNull(data.driver(1)!!.lat)
    }

    @Test
    fun bootAndGpsReceiversActOnlyForALoggedInActiveDriver() {
        val data = TestBackend.fresh()
        logInWithLocation(data)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        val gps = Intent(LocationManager.PROVIDERS_CHANGED_ACTION)

        // Logged in but with no saved car type: neither receiver acts.
        AutoStart().onReceive(app, boot)
        GpsDisabledReceiver().onReceive(app, gps)
        assertNull(shadowOf(alarmManager).nextScheduledAlarm)
        assertNull(shadowOf(app).nextStartedActivity)

        DriverPersistenceManagerImp(app).currentCarType = economy
        AutoStart().onReceive(app, boot)
        assertNotNull(shadowOf(alarmManager).nextScheduledAlarm)
        GpsDisabledReceiver().onReceive(app, gps)
        val map = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MapsActivity::class.java), map.component)
        // NEW_TASK lets a receiver's context start an activity; CLEAR_TASK makes the map the only
        // activity in its task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, map.flags)

        Global.persistence.isLoggedIn = false
        // Removes the alarm set above so the null check below sees only what happens after logging
        // out.
        Alarm().cancelAlarm(app)
        AutoStart().onReceive(app, boot)
        GpsDisabledReceiver().onReceive(app, gps)
        assertNull(shadowOf(alarmManager).nextScheduledAlarm)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun alarmServiceSetsTheAlarm() {
        // Starting the service sets the alarm and also starts the location service with
        // start=true.
        val service: Service = Robolectric.buildService(AlarmService::class.java, Intent(app, AlarmService::class.java)).create().startCommand(0, 1).get()
        val alarm = shadowOf(alarmManager).nextScheduledAlarm!!
        assertEquals(ComponentName(app, Alarm::class.java), shadowOf(alarm.operation).savedIntent.component)
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("start", false))

        // Restarted after the system stopped it, the service gets no intent and sets the alarm again.
        Alarm().cancelAlarm(app)
        // Called by hand with a null intent; the alarm cancelled just above must be set again.
        service.onStartCommand(null, 0, 2)
        assertNotNull(shadowOf(alarmManager).nextScheduledAlarm)
    }

    @Test
    fun balanceShowsInTheDrawerHeaderAndWarnsWhenLow() {
        val data = TestBackend.fresh()
        logInWithLocation(data)
        val controller = openMapController()
        val header = controller.get().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.txt_name)
        // The fresh data's balance is expected with two decimals and the SDG suffix, with no
        // low-balance alert.
        waitUntil("balance") { header.text.toString() == "12.50 SDG" }
        assertNull(latestAlert())

        data.driver(1)!!.balance = 5.0
        // Pausing and resuming makes the screen fetch the balance again, so the lowered value and
        // the alert appear.
        controller.pause().resume()
        waitUntil("low balance alert") { latestAlert()?.message() == app.getString(R.string.low_balance_message) }
        assertEquals("5.00 SDG", header.text.toString())

        TestBackend.failures["/api/driver/v1/balance"] = BackendStandIn.Reply(500, mapOf("error" to "down"))
        controller.pause().resume()
        // A failing balance request ends in the generic unknown-error toast.
        waitForToast(app.getString(R.string.unknown_error))
    }

    @Test
    fun incomingRidesBadgeOpensTheIncomingList() {
        val data = TestBackend.fresh()
        logInWithLocation(data)
        val controller = openMapController()
        val activity = controller.get()
        val link = activity.findViewById<TextView>(R.id.incomingRidesTextView)
        val badge = activity.findViewById<TextView>(R.id.incomingRidesNotificationTextView)
        waitUntil("badge") { badge.visibility == View.VISIBLE }
        // Ride 103 is the one ride waiting for driver 1 in fresh data; moving it to driver 2 below
        // hides the badge.
        assertEquals("1", badge.text.toString())
        assertEquals(View.VISIBLE, link.visibility)

        link.performClick()
        val list = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(app, PreviousRidesActivity::class.java), list.component)
        // The default is true, so the extra must be present and false: the link opens the incoming
        // list, not previous rides.
        assertFalse(list.getBooleanExtra("show_previous_requests", true))

        // Back on the map with no ride waiting any more, the link and badge are hidden.
        data.ride(103)!!.driverId = 2
        // Runs the lifecycle through stop and restart so the screen checks incoming rides again on
        // coming back.
        controller.pause().stop().restart().resume()
        waitUntil("badge hidden") { badge.visibility == View.GONE }
        assertEquals(View.GONE, link.visibility)
    }

    @Test
    fun menuIconTogglesTheDrawerAndItemsOpenTheirScreens() {
        val data = TestBackend.fresh()
        logInWithLocation(data)
        val activity = openMap()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu

        activity.findViewById<View>(R.id.menuIcon).performClick()
        // Each click on the menu icon toggles the drawer; it only settles once frames are drawn.
        drawFrames(activity)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        activity.findViewById<View>(R.id.menuIcon).performClick()
        drawFrames(activity)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        activity.findViewById<View>(R.id.menuIcon).performClick()
        // Opened again so the menu items below run with the drawer open.
        drawFrames(activity)

        val screens = listOf(
            R.id.nav_about to AboutActivity::class.java,
            R.id.nav_dashboard to DashboardActivity::class.java,
            R.id.nav_general_info to PaymentInfoActivity::class.java,
            R.id.nav_incoming_requests to PreviousRidesActivity::class.java,
            R.id.nav_previous_requests to PreviousRidesActivity::class.java
        )
        // Each item must start its screen; the two rides items share PreviousRidesActivity and
        // differ only in show_previous_requests.
        for ((item, screen) in screens) {
            menu.performIdentifierAction(item, 0)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(ComponentName(app, screen), started.component)
            if (screen == PreviousRidesActivity::class.java)
                assertEquals(item == R.id.nav_previous_requests, started.extras!!.getBoolean("show_previous_requests"))
        }
        // The rides lists close the drawer behind them.
        drawFrames(activity)
        assertFalse(drawer.isDrawerOpen(Gravity.START))

        // Hide request with no ride leaves the driver inactive and closes the drawer too.
        activity.findViewById<View>(R.id.menuIcon).performClick()
        drawFrames(activity)
        menu.performIdentifierAction(R.id.nav_hide_request, 0)
        drawFrames(activity)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertEquals("Go active", activity.primaryButton().text.toString())
    }

    @Test
    fun logoutFromTheDrawerClearsTheSession() {
        val data = TestBackend.fresh()
        logInWithLocation(data)
        DriverPersistenceManagerImp(app).currentCarType = economy
        val activity = openMap()
        waitUntil("active state") { activity.primaryButton().text.toString() == "Active (Economy)" }

        // Logging out from the drawer must also clear the saved car type and cancel the alarm.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        assertLoggedOut(activity)
        assertEquals(CarTypeDto.Inactive, DriverPersistenceManagerImp(app).currentCarType)
        assertNull(shadowOf(alarmManager).nextScheduledAlarm)
    }

    @Test
    fun unauthorizedReplyLogsOut() {
        val data = TestBackend.fresh()
        logInWithLocation(data)
        // With both token lists empty the session is unknown to the backend, and the map's first
        // call is expected to log the driver out.
        data.accessTokens.clear()
        data.refreshTokens.clear()
        val activity = openMap()

        waitUntil("logout") { !Global.persistence.isLoggedIn }
        assertLoggedOut(activity)
    }

    private fun assertLoggedOut(activity: MapsActivity) {
        assertFalse(Global.persistence.isLoggedIn)
        assertEquals("", Global.persistence.accessToken)
        assertNull(Global.persistence.identity)
        // Drains every started activity and keeps the last, which must be the login screen; last()
        // throws if none was started.
        val login = generateSequence { shadowOf(activity).nextStartedActivity }.last()
        assertEquals(ComponentName(app, LoginActivity::class.java), login.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
    }

    @Test
    fun networkBannerFollowsConnectivity() {
        val data = TestBackend.fresh()
        logInWithLocation(data)
        val activity = openMap()
        val card = activity.findViewById<View>(R.id.networkStatusCardView)
        val banner = activity.findViewById<TextView>(R.id.networkStatusTextView)

        // Disconnected shows the card with the disconnected text on the red_300 background.
        sendConnectivity(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED)
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(activity.getString(R.string.network_status_disconnected), banner.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.red_300), (banner.background as ColorDrawable).color)

        sendConnectivity(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED)
        assertEquals(activity.getString(R.string.connected), banner.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.green_200), (banner.background as ColorDrawable).color)
        // Four seconds after reconnecting the card is expected to have faded to alpha 0.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(0f, card.alpha)
    }

    private fun sendConnectivity(detailed: NetworkInfo.DetailedState, state: NetworkInfo.State) {
        // Wi-Fi info with subtype 0 and marked available; only the two states passed in change
        // between calls.
        val info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info))
        // Idles the main looper so the broadcast reaches the screen's receiver before the caller
        // checks the banner.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
