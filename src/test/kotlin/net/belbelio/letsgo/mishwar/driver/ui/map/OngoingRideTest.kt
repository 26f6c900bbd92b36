/*
 * Tests the map screen's handling of an ongoing ride under Robolectric. Each test resets the
 * backend, logs in, stores ride 104 as the ongoing ride and starts MapsActivity through
 * startMapWithRide. It then acts through the primary button, dialogs, the ride panel, the drawer
 * or the camera buttons, and checks three places: the views, the ongoing ride persisted by
 * DriverPersistenceManagerImp, and the backend's copy of the ride read through data. clickDialog
 * and pay idle the main looper after clicking so posted work runs before the next assertion, while
 * waitUntil and waitForDialog poll where a result arrives asynchronously.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import backend.BackendData
import backend.ListStatus
import backend.RideKind
import backend.Step

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView

import java.util.Date
import java.util.concurrent.TimeUnit

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.data.RideType
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.googleMap
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp
import net.belbelio.letsgo.mishwar.driver.waitForToast
import net.belbelio.letsgo.mishwar.driver.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Jobs 19-24: an ongoing ride on the map screen, driven through the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OngoingRideTest {

    /**
     * Assigned by startMapWithRide, so every test must call it before reading ride or data.
     */
    private lateinit var data: BackendData
    private lateinit var activity: MapsActivity
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created on first use, which lets the discount test write through it before startMapWithRide
     * builds the activity.
     */
    private val persistence by lazy { DriverPersistenceManagerImp(app) }
    /**
     * Looked up again on each read, so assertions see the backend's latest step, payment and
     * cancel reason; the !! throws if ride 104 is absent.
     */
    private val ride get() = data.ride(104)!!

    private val button get() = activity.findViewById<Button>(R.id.button_primary)
    private val statusText get() = text(R.id.textDriverCurrentStatus)
    /**
     * The most recently shown dialog, whichever view opened it; the helpers read it right after
     * the click that shows it.
     */
    private val dialog: Dialog get() = ShadowDialog.getLatestDialog()
    /**
     * Null while no dialog with a standard message view is showing, which lets waitForDialog keep
     * polling instead of failing.
     */
    private val dialogMessage get() =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    /**
     * The primary button's label once the driver is active again with the Economy car type that
     * startMapWithRide stores; tests wait for it to know the ride was cleared.
     */
    private val activeLabel get() = "${string(R.string.active)} (Economy)"

    /**
     * Ride 104 (price 150, notes with a phone number) assigned to driver 1 at [step] on the backend
     * and stored as the ongoing ride, as accepting it leaves it, with an active car type; then the
     * map starts.
     */
    private fun startMapWithRide(step: Step, minutesToRide: Long = 10) {
        // A fresh backend on each call keeps ride 104's fields from leaking between tests.
        data = TestBackend.fresh()
        logInAs(data)
        // Ride time in epoch milliseconds: the default of 10 puts it 600,000 ms ahead, well under
        // the 35 minutes that the early-start test exceeds with 40.
        val time = Date().time + minutesToRide * 60_000
        ride.driverId = 1
        ride.status = ListStatus.accepted
        ride.step = step
        ride.time = time
        val carType = CarTypeDto(1, "Economy", "اقتصادي")
        persistence.currentCarType = carType
        // Mirrors the backend ride locally; RideStatus.valueOf(step.name) needs both enums to
        // share constant names and throws IllegalArgumentException for a step without a match.
        persistence.ongoingRide = RideDs(ride.pickupLat, ride.pickupLng, ride.pickupAddress, ride.destLat,
            ride.destLng, ride.destAddress, carType, ride.notes, ride.price, Date(time), RideStatus.valueOf(step.name),
            ride.passengerName, ride.passengerPhone, RideType.twoPointRide, ride.bookingKey, ride.id)
        // setup() takes the activity through create, start and resume, so the screen starts with
        // the ride already stored.
        activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
    }

    private fun string(id: Int) = activity.getString(id)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Casts the latest dialog to the AndroidX AlertDialog to reach the button given by which, one
     * of the DialogInterface BUTTON_ constants; idling the main looper afterwards runs what the
     * click posted, such as the next dialog.
     */
    private fun clickDialog(which: Int) {
        (dialog as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls until the latest dialog's message equals message, for dialogs that open only after a
     * backend reply.
     */
    private fun waitForDialog(message: String) = waitUntil("dialog \"$message\"") { dialogMessage == message }

    /**
     * Depth-first walk that includes view itself, so calling it on a dialog's decor view returns
     * every matching descendant in layout order.
     */
    private fun <T : View> viewsIn(view: View, type: Class<T>): List<T> {
        val found = if (type.isInstance(view)) listOf(type.cast(view)) else listOf()
        return if (view is ViewGroup) found + (0 until view.childCount).flatMap { viewsIn(view.getChildAt(it), type) } else found
    }

    /**
     * Opens the payment dialog through the primary button while it reads Finish, types amount into
     * the dialog's only EditText and confirms; single() throws if there is no EditText or more
     * than one.
     */
    private fun pay(amount: String) {
        button.performClick()
        viewsIn(dialog.window!!.decorView, EditText::class.java).single().setText(amount)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
    }

    /** The data of the activities started with [action] since the last call. */
    private fun started(action: String): List<String> =
        generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.action == action }.map { "${it.data}" }.toList()

    // ---- job 19: progression ------------------------------------------------------------------------------

    @Test
    fun primaryButtonDrivesTheRideToCompleted() {
        // Starting at accepted, each pair below is the status text expected after one click and
        // the button label that offers the next step.
        startMapWithRide(Step.accepted)
        assertEquals(string(R.string.set_on_the_way), button.text.toString())
        assertEquals(string(R.string.accepted), statusText)
        val steps = listOf(
            R.string.on_the_way to R.string.set_arrived_at_pickup,
            R.string.arrived_at_pickup to R.string.set_passenger_on_board,
            R.string.passenger_on_board to R.string.set_arrived_at_destination,
            R.string.arrived_at_destination to R.string.set_completed,
            R.string.completed to R.string.finish
        )
        // Each click moves one step; the loop waits for the new label before checking the status,
        // so the assertion does not race the backend round trip.
        for ((status, label) in steps) {
            button.performClick()
            waitUntil("button ${string(label)}") { button.text.toString() == string(label) }
            assertEquals(string(status), statusText)
        }
        // Five clicks take the backend copy from accepted to completed.
        assertEquals(Step.completed, ride.step)
    }

    @Test
    fun rideMoreThan35MinutesAheadCannotBeStarted() {
        // 40 minutes ahead is past the 35-minute limit, so the click only shows the early-time
        // dialog and the backend step stays accepted.
        startMapWithRide(Step.accepted, minutesToRide = 40)
        button.performClick()
        assertEquals(string(R.string.time_early_for_ride), dialogMessage)
        assertEquals(Step.accepted, ride.step)
    }

    @Test
    fun outdatedStatusTakesTheServersAndTooFastStepWaits() {
        startMapWithRide(Step.accepted)
        // Moves the backend ahead of the locally stored accepted status; the click finds the
        // server's step newer, shows the outdated dialog and adopts arrivedAtPickup on screen and
        // in persistence.
        ride.step = Step.arrivedAtPickup
        button.performClick()
        waitForDialog(string(R.string.outdated_ride_status_message))
        assertEquals(string(R.string.arrived_at_pickup), statusText)
        assertEquals(string(R.string.set_passenger_on_board), button.text.toString())
        assertEquals(RideStatus.arrivedAtPickup, persistence.ongoingRide!!.status)

        // With a 600-second minimum and the last step stamped now, the next step comes too soon:
        // the toast names 600 and neither the label nor the backend step moves.
        data.minSecondsBetweenSteps = 600
        ride.stepAt = System.currentTimeMillis()
        button.performClick()
        waitForToast(activity.getString(R.string.wait_before_update_status, "600"))
        assertEquals(string(R.string.set_passenger_on_board), button.text.toString())
        assertEquals(Step.arrivedAtPickup, ride.step)
    }

    // ---- job 20: finish ------------------------------------------------------------------------------------

    @Test
    fun finishTakesThePaymentAndClearsTheRide() {
        // One step before completed, so a single click reaches the Finish label.
        startMapWithRide(Step.arrivedAtDestination)
        button.performClick()
        waitUntil("Finish") { button.text.toString() == string(R.string.finish) }

        // 150 equals the ride price, so the payment is taken with no confirmation dialog and the
        // ride is cleared.
        pay("150")
        waitUntil("active again") { button.text.toString() == activeLabel }
        assertNull(persistence.ongoingRide)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.secondaryRideInfoLayout).visibility)
        assertTrue(ride.paid)
        assertEquals(150.0, ride.payment!!, 0.0)
    }

    @Test
    fun paymentOutsideThePriceRangeIsRefusedAndAChangeIsConfirmed() {
        // Starting at completed opens straight on Finish; the ride price is 150.
        startMapWithRide(Step.completed)
        assertEquals(string(R.string.finish), button.text.toString())

        // 149 is below the price and 201 is 51 over it, past the limit of 50, so both are refused
        // with a message and the ride stays stored.
        pay("149")
        assertEquals(string(R.string.payment_less_than_price), dialogMessage)
        pay("201")
        assertEquals(string(R.string.amount_cannot_be_50_more), dialogMessage)
        assertTrue(persistence.ongoingRide != null)

        // 170 lies in range and is 20 above the price, so a confirmation names 20 as deducted;
        // confirming clears the ride and records 170 on the backend.
        pay("170")
        assertEquals("20 ${string(R.string.will_be_deducted)}", dialogMessage)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil("active again") { button.text.toString() == activeLabel }
        assertNull(persistence.ongoingRide)
        assertEquals(170.0, ride.payment!!, 0.0)
    }

    // ---- job 21: cancel ------------------------------------------------------------------------------------

    @Test
    fun cancellingShowsTheFeeAsksTheReasonAndClearsTheRide() {
        // Cancelling once on the way asks for confirmation with a fee, expected here as 12.5, and
        // then opens the reason dialog.
        startMapWithRide(Step.onTheWay)
        click(R.id.viewCancelRide)
        waitForDialog(activity.getString(R.string.confirm_cancelation_with_fees, "12.5"))
        clickDialog(DialogInterface.BUTTON_POSITIVE)

        // dialog now refers to the reason dialog the confirmation opened; the chosen radio reaches
        // the backend as the reason PassengerIsFar.
        dialog.findViewById<View>(R.id.passengerIsFarRadio).performClick()
        dialog.findViewById<View>(R.id.cancelRideButton).performClick()
        waitUntil("active again") { button.text.toString() == activeLabel }
        assertNull(persistence.ongoingRide)
        assertEquals(Step.cancelled, ride.step)
        assertEquals("PassengerIsFar", ride.cancelReason)
    }

    @Test
    fun cancellingWithoutFeeNeedsTextForOther() {
        // While the ride is only accepted, the confirmation carries no fee.
        startMapWithRide(Step.accepted)
        click(R.id.viewCancelRide)
        waitForDialog(string(R.string.confirm_cancelation))
        clickDialog(DialogInterface.BUTTON_POSITIVE)

        // Held so every click below goes to the same reason dialog.
        val reasonDialog = dialog
        // Other with an empty text box is refused with a toast and leaves the backend step at
        // accepted; after the box is filled the same button cancels with that text as the reason.
        reasonDialog.findViewById<View>(R.id.otherRadio).performClick()
        reasonDialog.findViewById<View>(R.id.cancelRideButton).performClick()
        assertEquals(string(R.string.submit_valid_reason), ShadowToast.getTextOfLatestToast())
        assertEquals(Step.accepted, ride.step)

        reasonDialog.findViewById<EditText>(R.id.otherReasonEditText).setText("Car broke down")
        reasonDialog.findViewById<View>(R.id.cancelRideButton).performClick()
        waitUntil("active again") { button.text.toString() == activeLabel }
        assertEquals("Car broke down", ride.cancelReason)
    }

    @Test
    fun cancelAndHideAreRefusedOnceThePassengerIsOnBoard() {
        // With the passenger on board, cancelling from the panel and hiding from the drawer are
        // both refused with toasts, and neither the stored ride nor the backend step changes.
        startMapWithRide(Step.passengerOnBoard)
        click(R.id.viewCancelRide)
        assertEquals(string(R.string.ride_cannot_be_cancelled), ShadowToast.getTextOfLatestToast())

        // performIdentifierAction triggers the drawer item as a tap would, without opening the
        // drawer.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_hide_request, 0)
        assertEquals(string(R.string.ride_set_hidden_condition), ShadowToast.getTextOfLatestToast())
        assertTrue(persistence.ongoingRide != null)
        assertEquals(Step.passengerOnBoard, ride.step)
    }

    // ---- job 22: switch to meter ---------------------------------------------------------------------------

    @Test
    fun switchToMeterMakesTheRideOpenAndMetered() {
        // Confirming the switch converts the ride to an open one both locally and on the backend
        // and hides the button.
        startMapWithRide(Step.passengerOnBoard)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.switchToMeterButton).visibility)
        click(R.id.switchToMeterButton)
        assertEquals(string(R.string.convert_open_ride_confirmation), dialogMessage)
        clickDialog(DialogInterface.BUTTON_POSITIVE)

        waitForToast(string(R.string.ride_converted_successfully))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.switchToMeterButton).visibility)
        assertEquals(RideType.openRide, persistence.ongoingRide!!.rideType)
        assertEquals(RideKind.openRide, ride.rideType)

        // The open ride goes on to Complete ride and then Finish, and its shown and stored price
        // becomes 30 in place of the 150 set up at the start.
        button.performClick()
        waitUntil("Complete ride") { button.text.toString() == string(R.string.set_completed) }
        button.performClick()
        waitUntil("Finish") { button.text.toString() == string(R.string.finish) }
        assertEquals("30 SDG", text(R.id.textPrice))
        assertEquals(30, persistence.ongoingRide!!.price)
    }

    @Test
    fun switchToMeterRefusedByTheServerShowsCannotConvert() {
        startMapWithRide(Step.passengerOnBoard)
        // The backend step moves past passengerOnBoard, so the server refuses the conversion and
        // the stored ride keeps twoPointRide.
        ride.step = Step.arrivedAtDestination
        click(R.id.switchToMeterButton)
        clickDialog(DialogInterface.BUTTON_POSITIVE)

        waitForToast(string(R.string.ride_cannot_be_converted))
        assertEquals(RideType.twoPointRide, persistence.ongoingRide!!.rideType)
    }

    // ---- job 23: ride panel --------------------------------------------------------------------------------

    @Test
    fun ridePanelShowsTheRideAndActsOnIt() {
        startMapWithRide(Step.onTheWay)
        assertEquals("Yousif Adam", text(R.id.textPassengerName))
        assertEquals("150 SDG", text(R.id.textPrice))
        assertEquals("${string(R.string.booking_key)}: BK-104", text(R.id.textRideBookingKey))

        click(R.id.viewCallPassenger)
        // Each started call drains all recorded intents, so the second dial check sees only the
        // intent started from the notes.
        assertEquals(listOf("tel:0944444444"), started(Intent.ACTION_DIAL))

        click(R.id.textNotes)
        val notes = viewsIn(dialog.window!!.decorView, TextView::class.java).single { it.text.toString() == ride.notes }
        val spanned = notes.text as Spanned
        // Invokes the span that covers text (end after start) directly, as a tap on the phone
        // number in the notes would; both routes dial the same number.
        spanned.getSpans(0, spanned.length, DialogManager.ClickablePhoneSpan::class.java)
            .single { spanned.getSpanEnd(it) > spanned.getSpanStart(it) }.onClick(notes)
        assertEquals(listOf("tel:0944444444"), started(Intent.ACTION_DIAL))

        // Confirming the navigation dialog at this step opens a link carrying the pickup
        // coordinates 15.51,32.58.
        click(R.id.navigateToWaze)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("waze://?ll=15.51,32.58&navigate=yes"), started(Intent.ACTION_VIEW))

        // Each tap on the ride info toggles the panel; after a second of main-looper time for the
        // animation it sits lowered by its height minus 40 dp, leaving 40 dp showing, and a second
        // tap returns it to 0.
        val panel = activity.findViewById<View>(R.id.secondaryRideInfoLayout)
        click(R.id.viewRideInfo)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals((panel.height - activity.toDip(40)).toFloat(), panel.translationY, 0f)
        click(R.id.viewRideInfo)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(0f, panel.translationY, 0f)
    }

    @Test
    fun callAndNotesAreRefusedWhileAccepted() {
        // While only accepted, calling is refused with a dialog, the notes dialog shows a
        // not-available text, and no dial intent starts.
        startMapWithRide(Step.accepted)
        click(R.id.viewCallPassenger)
        assertEquals(string(R.string.cannot_call_passenger), dialogMessage)
        click(R.id.textNotes)
        assertTrue(viewsIn(dialog.window!!.decorView, TextView::class.java)
            .any { it.text.toString() == string(R.string.notes_not_available_before_on_the_way) })
        assertEquals(listOf<String>(), started(Intent.ACTION_DIAL))
    }

    @Test
    fun navigationWithoutWazeOpensAGeoLinkToTheDestination() {
        startMapWithRide(Step.passengerOnBoard)
        // Registers an activity that handles geo links; checkActivities(true) makes startActivity
        // fail for intents that nothing resolves, so the geo intent has somewhere to go.
        val maps = ComponentName("com.example.maps", "com.example.maps.MapActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        shadowOf(app).checkActivities(true)

        click(R.id.navigateToWaze)
        // The negative button takes the geo route, which with the passenger on board points at the
        // destination 15.53,32.55.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("geo:0,0?q=15.53,32.55"), started(Intent.ACTION_VIEW))
    }

    @Test
    fun discountShowsTheFullPriceStruckThrough() {
        // Set before the map starts so the price is drawn with it: 150 plus the discount of 50
        // gives the struck-through 200, spanning characters 0 to 3 ahead of 150.
        persistence.discount = 50
        startMapWithRide(Step.onTheWay)
        val price = activity.findViewById<TextView>(R.id.textPrice).text as Spanned
        assertEquals("200 150 SDG", price.toString())
        val strike = price.getSpans(0, price.length, StrikethroughSpan::class.java).single()
        assertEquals(0 to 3, price.getSpanStart(strike) to price.getSpanEnd(strike))
    }

    @Test
    fun mapShowsTheRideMarkersAndTheCameraButtonsMoveToThem() {
        // Permissions, an enabled GPS provider and a last location are in place before the
        // activity starts, so the map knows the current position 15.55,32.60.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 15.55
            longitude = 32.60
        })
        startMapWithRide(Step.onTheWay)
        val map = activity.googleMap()
        val pickup = LatLng(15.51, 32.58)
        val dest = LatLng(15.53, 32.55)
        val current = LatLng(15.55, 32.60)
        assertEquals(listOf(pickup, dest), map.markers.map { it.position })
        // Both legs are routed (the stand-in's straight legs), drawn and stored.
        shadowOf(Looper.getMainLooper()).idle()
        // Compared as a set because the drawing order of the two legs is not asserted; the stored
        // route options pair the leg to pickup with the leg to the destination.
        assertEquals(setOf(listOf(current, pickup), listOf(pickup, dest)), map.polylines.map { it.points }.toSet())
        val (toPickup, toDest) = persistence.ongoingRideRouteOptions
        assertEquals(listOf(current, pickup) to listOf(pickup, dest), toPickup?.points to toDest?.points)

        // The two leg buttons centre on the midpoint of their ends: current to pickup gives
        // roughly 15.53 and 32.59, computed here with the same averaging.
        val expected = listOf(
            R.id.buttonMapCurrentLoc to current,
            R.id.buttonMapPickup to pickup,
            R.id.buttonMapDest to dest,
            R.id.buttonMapCurrentToPick to LatLng((15.51 + 15.55) / 2, (32.58 + 32.60) / 2),
            R.id.buttonMapPickToDest to LatLng((15.51 + 15.53) / 2, (32.58 + 32.55) / 2)
        )
        for ((id, target) in expected) {
            click(id)
            // The location settings answer comes through the main looper.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(target, map.cameraPosition.target)
        }
    }

    // ---- job 24: hide request ------------------------------------------------------------------------------

    @Test
    fun hidingAnAcceptedRideFromTheDrawerClearsIt() {
        // Hiding is allowed at accepted: the stored ride is cleared at once, and the screen
        // returns to the active state with the panel hidden.
        startMapWithRide(Step.accepted)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_hide_request, 0)
        assertNull(persistence.ongoingRide)
        assertEquals(activeLabel, button.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.secondaryRideInfoLayout).visibility)
    }
}
