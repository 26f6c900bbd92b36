/*
 * Shows one ride from the driver's ride history and lets the driver resume it as the current ride
 * while it is still accepted. onCreate reads the ride as JSON from the "ride" intent extra, and
 * showRideDetails fills the layout and colours the status. The continue button checks the driver's
 * persisted state first. If the car type is inactive, or a different ride is in progress and not
 * merely accepted, a dialog blocks it. Otherwise the ride is saved as the ongoing ride and
 * MapsActivity opens as the root of a fresh task.
 */
package net.belbelio.letsgo.mishwar.driver.ui.previous_rides

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_selected_request.view.*
import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.dto.isInactive
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsIntent
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManager
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp
import org.jetbrains.anko.internals.AnkoInternals

class SelectedRequestActivity : AppCompatActivity() {
    /**
     * Built on first access, which happens only inside the continue click listener, so the
     * activity context is attached by then.
     */
    val driverPersistence: DriverPersistenceManager by lazy {
        DriverPersistenceManagerImp(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selected_request)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val view = findViewById<LinearLayoutCompat>(R.id.selectedRequestLayout)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // The caller must put the ride under the "ride" key as a Gson-serialised RidesListDto
        // string, not as a Parcelable.
        val ride = Gson().fromJson(intent.getStringExtra("ride"), RidesListResponse.RidesListDto::class.java)

        showRideDetails(ride)
    }

    private fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        toolbar.title = getString(R.string.ride_details)
        // The up arrow just finishes this screen, returning to whatever started it.
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showRideDetails(ride: RidesListResponse.RidesListDto) {

        val root = findViewById<LinearLayoutCompat>(R.id.selectedRequestLayout)
        root.pickupAddress.text = ride.pickupAddress
        root.destAddress.text = ride.destAddress
        root.passengerName.text = ride.passengerName
        root.bookingKey.text = ride.bookingKey
        root.rideStatus.text = ride.status.getUiName(this@SelectedRequestActivity)
        // A null price means a metered ride, so a label replaces the amount; a price of 12.5 shows
        // as "12.5" followed by the currency string.
        root.ridePrice.text = ride.price?.let { "${ride.price} ${getString(R.string.currency)}" }
            ?: getString(R.string.metered_ride)
        DateUtils.getRelativeTimeSpanString(ride.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        // ride.time is epoch milliseconds, formatted in the device time zone; Locale.US keeps the
        // digits and the pattern fixed whatever the user's language.
        root.rideTime.text =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(
                Date(ride.time)
            )

        // This when has no else branch and is used as a value, so it must cover every status;
        // adding a status means adding its colour here before it compiles.
        val statusColor = when(ride.status){
            RidesListResponse.RequestStatus.notAccepted -> R.color.orange_500
            RidesListResponse.RequestStatus.accepted -> R.color.light_blue_500
            RidesListResponse.RequestStatus.adminCanceled,
            RidesListResponse.RequestStatus.driverRejected,
            RidesListResponse.RequestStatus.driverCanceled  -> R.color.red_500
            RidesListResponse.RequestStatus.passengerCanceled -> R.color.blue_500
            RidesListResponse.RequestStatus.completed -> R.color.green_500
        }

        root.rideStatus.setTextColor(ContextCompat.getColor(this, statusColor))

        // Only accepted rides can be resumed; for every other status the button is removed from
        // the layout.
        root.continueRide.visibility = if(ride.status == RidesListResponse.RequestStatus.accepted) View.VISIBLE else View.GONE

        root.continueRide.setOnClickListener {
            // The role check runs before the ongoing-ride check, so an inactive driver sees only
            // the role dialog.
            if(driverPersistence.currentCarType.isInactive()){
                showRoleIsInactive()
                return@setOnClickListener
            }

            // With no ongoing ride this passes. An ongoing ride still in accepted status is
            // overwritten below, but one further along blocks the switch.
            if(driverPersistence.ongoingRide != null && driverPersistence.ongoingRide?.status != RideStatus.accepted){
                showRideCannotBeContinuedUntilCurrentRideIsFinished()
                return@setOnClickListener
            }

            // Replaces the stored ongoing ride and clears its saved route options, so no route
            // from an earlier ride carries over.
            driverPersistence.ongoingRide = makeRideDs(ride)
            driverPersistence.ongoingRideRouteOptions = null to null
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the map never returns
            // here; the "from" extra tells MapsActivity this is a new request.
            startActivity(
                AnkoInternals.createIntent(
                    this,
                    MapsActivity::class.java,
                    arrayOf("from" to MapsIntent.fromNewRequest.name)
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            )
            finish()
        }

    }

    /**
     * Informational only: the single button just dismisses the dialog.
     */
    private fun showRideCannotBeContinuedUntilCurrentRideIsFinished() {
        AlertDialog.Builder(this).apply {
            setMessage(R.string.complete_current_ride_before_starting_this)
            setPositiveButton(R.string.done) { _, _ ->
            }
        }.show()
    }

    private fun showRoleIsInactive() {
        AlertDialog.Builder(this).apply {
            setMessage(getString(R.string.change_role_to_active))
            setPositiveButton(R.string.done) { _, _ ->
            }
        }.show()
    }

    /**
     * Arguments are positional, so their order must match the RideDs constructor. Time becomes a
     * Date and the status is always set to accepted.
     */
    private fun makeRideDs(ride: RidesListResponse.RidesListDto) =
        RideDs(
            ride.pickupLat,
            ride.pickupLng,
            ride.pickupAddress,
            ride.destLat,
            ride.destLng,
            ride.destAddress,
            ride.carTypeDto,
            ride.notes,
            ride.price,
            Date(ride.time),
            RideStatus.accepted,
            ride.passengerName,
            ride.passengerPhone,
            ride.rideType,
            ride.bookingKey,
            ride.id
        )

}
