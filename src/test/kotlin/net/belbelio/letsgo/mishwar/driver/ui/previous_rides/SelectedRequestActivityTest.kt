/*
 * Tests SelectedRequestActivity as reached from the incoming rides list, together with its
 * continue button, which hands an accepted ride to MapsActivity. openDetails drives
 * PreviousRidesActivity, taps the ride's row and builds the details screen from the intent that
 * tap started, so each test first resets the backend, logs in and sets the ride's state. Whether
 * continue proceeds depends on what DriverPersistenceManagerImp holds: a stored car type and any
 * ongoing ride, built with storedRide, decide between opening the map and showing a refusal
 * dialog.
 */
package net.belbelio.letsgo.mishwar.driver.ui.previous_rides

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView

import backend.BackendData
import backend.ListStatus
import backend.Step

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.data.RideType
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.text
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp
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

/** Job 28: a ride's details, opened from the rides list, and continuing an accepted ride. */
@RunWith(RobolectricTestRunner::class)
class SelectedRequestActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read and written by the tests to set the driver's car type and ongoing ride that the screens
     * act on.
     */
    private val driverPersistence by lazy { DriverPersistenceManagerImp(app) }

    /**
     * Marks the backend ride accepted at the accepted step; the !! throws for an unknown id.
     */
    private fun BackendData.accept(rideId: Long) = ride(rideId)!!.apply { status = ListStatus.accepted; step = Step.accepted }

    /** Opens the incoming rides list as the app does and taps the row of the given ride. */
    private fun openDetails(rideId: Long): SelectedRequestActivity {
        // Incoming mode, as the app opens it.
        val list = Robolectric.buildActivity(PreviousRidesActivity::class.java,
            Intent(app, PreviousRidesActivity::class.java).putExtra("show_previous_requests", false)).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.previous_requests_rec_view)
        // Waits for at least one row, then lays the list out at 1080 by 1920 so view holders are
        // bound.
        waitUntil("rides") { (rows.adapter?.itemCount ?: 0) > 0 }
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 1920)
        // indexOfFirst gives -1 for a ride missing from the list, which leaves no view holder and
        // makes the !! throw.
        val index = list.historyEntriesAdapter.ridesList.indexOfFirst { it.id == rideId }
        rows.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // The details screen is built from the exact intent the row tap started, extras included.
        return Robolectric.buildActivity(SelectedRequestActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    /**
     * A locally stored ongoing ride with a chosen id and status, used to put another ride in the
     * way of the one being continued.
     */
    private fun storedRide(id: Long, status: RideStatus) = RideDs(15.5, 32.56, "Souq Al Arabi, Khartoum", 15.6, 32.53,
        "Khartoum Bahri", CarTypeDto(1, "Economy", "اقتصادي"), "", 250, Date(), status, "Omer Khalid", "0911111111",
        RideType.twoPointRide, "BK-101", id)


    @Test
    fun detailsShowTheAcceptedRideAndContinueOpensTheMapWithIt() {
        val data = TestBackend.fresh()
        logInAs(data)
        // Ride 103 is accepted, and a car type is stored so the driver counts as active.
        val ride = data.accept(103)
        driverPersistence.currentCarType = CarTypeDto(1, "Economy", "اقتصادي")
        val details = openDetails(103)
        assertEquals("Riyadh, Khartoum", details.text(R.id.pickupAddress))
        assertEquals("Khartoum Airport", details.text(R.id.destAddress))
        assertEquals("Mona Salih", details.text(R.id.passengerName))
        assertEquals("BK-103", details.text(R.id.bookingKey))
        assertEquals("Accepted", details.text(R.id.rideStatus))
        assertEquals(ContextCompat.getColor(app, R.color.light_blue_500), details.findViewById<TextView>(R.id.rideStatus).currentTextColor)
        assertEquals("200 SDG", details.text(R.id.ridePrice))
        // The time is expected in yyyy-MM-dd HH:mm, formatted in the test with the US locale.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(ride.time)), details.text(R.id.rideTime))

        // another ride that is only accepted gives way to this one
        driverPersistence.ongoingRide = storedRide(101, RideStatus.accepted)
        // With ride 101 stored only at accepted, continuing replaces it with 103 at accepted,
        // starts the map in a new cleared task marked fromNewRequest and finishes the details
        // screen.
        details.findViewById<Button>(R.id.continueRide).performClick()
        assertEquals(103L, driverPersistence.ongoingRide!!.id)
        assertEquals(RideStatus.accepted, driverPersistence.ongoingRide!!.status)
        val map = shadowOf(details).nextStartedActivity
        assertEquals(MapsActivity::class.java.name, map.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, map.flags)
        assertEquals("fromNewRequest", map.getStringExtra("from"))
        assertTrue(details.isFinishing)

        // Building the map from that intent shows ride 103 in the panel with the first step's
        // button, and the drawer header loads the balance asynchronously.
        val maps = Robolectric.buildActivity(MapsActivity::class.java, map).setup().get()
        assertEquals(View.VISIBLE, maps.findViewById<View>(R.id.secondaryRideInfoLayout).visibility)
        assertEquals("Mona Salih", maps.findViewById<TextView>(R.id.textPassengerName).text.toString())
        assertEquals("On my way", maps.findViewById<Button>(R.id.button_primary).text.toString())
        val header = maps.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        waitUntil("balance in the drawer") { header.findViewById<TextView>(R.id.txt_name).text.toString() == "12.50 SDG" }
    }

    @Test
    fun continueIsRefusedWhileInactiveOrWhileAnotherRideIsFurtherAlong() {
        val data = TestBackend.fresh()
        logInAs(data)
        data.accept(103)
        val details = openDetails(103)
        val continueRide = details.findViewById<Button>(R.id.continueRide)

        // No car type is stored yet, so continuing asks the driver to go active.
        continueRide.performClick()
        assertEquals("Go active before continuing this ride", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        // The driver is active now, but a stored ride already on the way blocks this one; neither
        // refusal starts an activity.
        driverPersistence.currentCarType = CarTypeDto(1, "Economy", "اقتصادي")
        driverPersistence.ongoingRide = storedRide(101, RideStatus.onTheWay)
        continueRide.performClick()
        assertEquals("Complete your current ride before starting this one", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(shadowOf(details).nextStartedActivity)
    }

    @Test
    fun aRideNotAcceptedCannotBeContinuedAndAMeteredRideShowsItsLabel() {
        val data = TestBackend.fresh()
        logInAs(data)
        // Ride 105 is assigned to driver 1 but not accepted: orange status, the metered price
        // label, and no continue button.
        data.ride(105)!!.driverId = 1
        val details = openDetails(105)
        assertEquals("Not accepted", details.text(R.id.rideStatus))
        assertEquals(ContextCompat.getColor(app, R.color.orange_500), details.findViewById<TextView>(R.id.rideStatus).currentTextColor)
        assertEquals("metered ride", details.text(R.id.ridePrice))
        assertEquals(View.GONE, details.findViewById<Button>(R.id.continueRide).visibility)
    }
}
