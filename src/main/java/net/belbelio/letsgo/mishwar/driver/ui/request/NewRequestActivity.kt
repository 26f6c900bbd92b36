/*
 * Shows one incoming ride request to the driver with a map, addresses, time, price and distance,
 * and sends the driver's accept or reject choice on through the presenter. onCreate reads the ride
 * JSON and extras from the intent, links the presenter and interactor, starts the countdown timer
 * and the map, then closes at once if no incoming request is persisted. The presenter is built
 * with this activity as its view, and the public show/set methods are what it calls back into.
 * Timer ticks reach onTick and onTimerFinish, and setProgressBar beeps on even seconds while
 * isSilence is false. isSilence is set in onPause and when no request exists, and cleared in
 * onResume; location updates are connected in onStart and disconnected in onStop.
 */
package net.belbelio.letsgo.mishwar.driver.ui.request

import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.location.Location
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_new_request.*
import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.Constants
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideType
import net.belbelio.letsgo.mishwar.driver.commons.dto.uiName
import net.belbelio.letsgo.mishwar.driver.fcm.FcmService
import net.belbelio.letsgo.mishwar.driver.network.NetworkView
import net.belbelio.letsgo.mishwar.driver.ui.map.DeviceLocationEnabler
import net.belbelio.letsgo.mishwar.driver.ui.map.DeviceLocationManager
import net.belbelio.letsgo.mishwar.driver.ui.map.LocationPermissionManager
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsIntent
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

val RideDs.pickupPoint get() = LatLng(pickupLat, pickupLng)

/**
 * Null unless both destination coordinates are present; pickup is always built.
 */
val RideDs.destinationPoint
    get() = destLat?.let { destLat ->
        destLng?.let { destLng ->
            LatLng(destLat, destLng)
        }
    }


/**
 * Acts as the NetworkView for server calls, so every network failure callback below shows a toast
 * and then hands control back to the presenter through onError.
 */
class NewRequestActivity : AppCompatActivity(), NetworkView {
    var progressDialog: ProgressDialog? = null
    private var mapManager: RequestMapManager? = null

    /**
     * Maximum pickup distance in kilometres, read from the intent in onCreate and checked in
     * showDistance; the default 0.0 turns the check off.
     */
    private var searchRadius: Double = 0.0

    private val deviceLocationEnabler: DeviceLocationEnabler by lazy {
        DeviceLocationEnabler(
            this::requestEnablingLocation,
            this
        )
    }
    private val permissionManager: LocationPermissionManager by lazy {
        LocationPermissionManager(this, this::requestLocationPermission)
    }
    private val locationManager: DeviceLocationManager by lazy {
        DeviceLocationManager(
            this,
            permissionManager,
            deviceLocationEnabler
        )
    }
    /**
     * The presenter gets this activity, the location manager and the shared persistence. The
     * interactor needs the presenter, so the two are linked afterwards through setInteractor in
     * onCreate.
     */
    private val presenter: NewRequestPresenter by lazy {
        NewRequestPresenter(this, locationManager, driverPersistence)
    }
    private val acceptCountDownTimer: AcceptCountDownTimer by lazy {
        AcceptCountDownTimer(this, 20000, 1000)
    }
    private val driverPersistence: DriverPersistenceManagerImp by lazy {
        DriverPersistenceManagerImp(this)
    }
    private val interactor: NewRequestInteractor by lazy {
        // The interactor receives its own new DriverPersistenceManagerImp instance, not the
        // driverPersistence field above.
        NewRequestInteractor(presenter, Global.serverCaller, DriverPersistenceManagerImp(this))
    }
    /**
     * Loaded from the raw beep resource on first use, so the first playTone or stopTone call
     * creates it.
     */
    private val ringtone by lazy {
        RingtoneManager.getRingtone(
            applicationContext,
            Uri.parse("android.resource://$packageName/${R.raw.beep}")
        )
    }

    /**
     * When true, setProgressBar plays no beep; it is set while the activity is paused and when no
     * request is found.
     */
    private var isSilence = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        Log.i("New Request", "New request")
        setContentView(R.layout.activity_new_request)
        // Must run before onViewReady so that the presenter already has its interactor when it
        // starts handling the ride.
        presenter.interactor = interactor

        val rideJson = intent.getStringExtra("ride")
        // Rebuilds the ride from the JSON string in the "ride" extra; the other extras fall back
        // to false, 0 and 0.0 when absent.
        val ride = Gson().fromJson(rideJson, RideDs::class.java)
        val isNow = intent.getBooleanExtra("is_now", false)
        val discount = intent.getIntExtra("discount", 0)
        searchRadius = intent.getDoubleExtra("search_radius", 0.0)

        presenter.onViewReady(ride, isNow, discount)

        // Tapping the circular timer bar counts as accepting the ride.
        this.container.findViewById<ProgressBar>(R.id.bar_timer).setOnClickListener {
            presenter.driverAccepted()
        }

        this.container.findViewById<TextView>(R.id.text_reject).setOnClickListener {
            presenter.driverRejected()
        }

        // The countdown starts before the map is ready, so the first ticks may call zoomMap while
        // the map is still loading.
        acceptCountDownTimer.start()
        mapManager = RequestMapManager(
            this,
            this.permissionManager,
            this.locationManager,
            ride.pickupPoint,
            ride.destinationPoint,
            ride.pickupAddress,
            ride.destAddress
        )

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // mapManager is the map-ready callback and is built with the pickup and destination points
        // and addresses.
        mapFragment.getMapAsync(mapManager!!)

        // If no incoming request is persisted, the beep is silenced and the activity finishes.
        // finish() does not leave onCreate, so the request clearing and notification cancel below
        // still run.
        if (driverPersistence.incomingRequest == null) {
            toast(getString(R.string.no_ride_found))
            stopTone()
            isSilence = true
            finish()
        }

        // Runs after the persistence check above, so that check sees the stored request before
        // this call.
        interactor.clearRequest()

        dismissNotification()
    }


    private fun dismissNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels this app's notification with id 3.
        notificationManager.cancel(FcmService.NotificationsIds.INCOMING_REQUEST_ID)
    }

    /**
     * Builds a non-cancelable dialog with the price and an amount field; the only button posts the
     * typed amount, and text that does not parse as a number is posted as 0.0.
     */
    fun showRidePaymentDialog(priceAfterDiscount: Int, discount: Int) {
        val linearLayout = LinearLayout(this)
        linearLayout.setPadding(dip(16), dip(16), dip(16), dip(16))

        linearLayout.orientation = LinearLayout.VERTICAL

        val promptText = TextView(this)
        promptText.text = getString(R.string.prompt_payment_info)
        linearLayout.addView(promptText)

        val priceLabel = TextView(this)
        priceLabel.text = getString(R.string.price)
        priceLabel.textSize = dip(8).toFloat()
        linearLayout.addView(priceLabel)


        val priceText = TextView(this)
        priceText.textSize = dip(6).toFloat()
        // With a discount, the original and discounted prices go into one string. The
        // strikethrough covers as many leading characters as the original price has digits, e.g.
        // 80 + 20 = 100 strikes the first 3 characters.
        if (discount > 0) {
            priceText.setText(
                getString(
                    R.string.discounted_price_sdg,
                    discount + priceAfterDiscount,
                    priceAfterDiscount
                ), TextView.BufferType.SPANNABLE
            )
            val spannable = (priceText.text as Spannable)
            spannable.setSpan(
                StrikethroughSpan(), 0, (priceAfterDiscount + discount).toString().length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            priceText.text = priceAfterDiscount.toString() + " SDG"
        }
        linearLayout.addView(priceText)


        val input = EditText(this)
        linearLayout.addView(input)
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setMessage(R.string.prompt_payment_amount)
        alertBuilder.setView(linearLayout)
        alertBuilder.setPositiveButton(R.string.done) { _, _ ->
            presenter.postPayment(input.text.toString().toDoubleOrNull() ?: 0.0)
        }
        alertBuilder.setCancelable(false)
        alertBuilder.show()
    }


    /**
     * Pressing done sends the flow back through checkPreviousRidePayment, which is the same path
     * as the 50-over dialog and the cancel in confirmPayment.
     */
    fun showPaymentLessThanRequiredPrice() {
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setMessage(R.string.payment_less_than_price)
        alertBuilder.setPositiveButton(R.string.done) { _, _ ->
            presenter.checkPreviousRidePayment()
        }
        alertBuilder.show()
    }

    fun showPayment50SdgGreaterThanRequiredPrice() {
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setMessage(getString(R.string.amount_cannot_be_50_more))
        alertBuilder.setPositiveButton(R.string.done) { _, _ ->
            presenter.checkPreviousRidePayment()
        }
        alertBuilder.show()
    }

    /**
     * Confirm runs the caller's callback; cancel does not, and instead returns to
     * checkPreviousRidePayment.
     */
    fun confirmPayment(amountDeducted: Int, onPaymentConfirmed: () -> Unit) {
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setMessage("$amountDeducted ${getString(R.string.will_be_deducted)}")
        alertBuilder.setPositiveButton(R.string.confirm) { _, _ ->
            onPaymentConfirmed()
        }
        alertBuilder.setNegativeButton(R.string.cancel) { _, _ ->
            presenter.checkPreviousRidePayment()
        }
        alertBuilder.show()
    }


    /**
     * Stores the dialog so dismissProgressDialog can close it; if this is called twice, only the
     * latest dialog is kept.
     */
    fun showProgressDialog() {
        val dialog = ProgressDialog.show(
            this, getString(R.string.loading),
            getString(R.string.loading)
        )
        dialog.setCancelable(false)
        dialog.isIndeterminate = true
        progressDialog = dialog
    }

    fun dismissProgressDialog() {
        // Does nothing when no dialog has been shown yet or when it is already hidden.
        progressDialog?.takeIf { it.isShowing }?.dismiss()
    }

    /**
     * Fills the request card. A ride that is not immediate must carry a time, because getTime() is
     * force-unwrapped for the relative-time text, e.g. a time five minutes ahead shows as "In 5
     * minutes".
     */
    fun loadRideData(ride: RideDs, isNow: Boolean, discount: Int) {
        container.findViewById<TextView>(R.id.text_pickup).text = ride.pickupAddress
        container.findViewById<TextView>(R.id.text_dest).text = ride.destAddress
        container.findViewById<TextView>(R.id.text_time).text = if (isNow) {
            getString(R.string.now)
        } else {
            DateUtils.getRelativeTimeSpanString(
                ride.time!!.time,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS
            ).toString()
        }

        val ridePickupTime = Calendar.getInstance()
        ridePickupTime.time = ride.time

        // Day and month names use Locale.US and the numbers are not zero-padded, e.g. "Mon, 3, Jun
        // 14:5:9".
        container.findViewById<TextView>(R.id.text_time_date_format).text = (
                ridePickupTime.getDisplayName(
                    Calendar.DAY_OF_WEEK,
                    Calendar.SHORT,
                    Locale.US
                ).toString() + ", "
                        + ridePickupTime.get(Calendar.DAY_OF_MONTH) + ", "
                        + ridePickupTime.getDisplayName(
                    Calendar.MONTH,
                    Calendar.SHORT,
                    Locale.US
                ).toString() + "  "
                        + ridePickupTime.get(Calendar.HOUR_OF_DAY) + ":"
                        + ridePickupTime.get(Calendar.MINUTE) + ":"
                        + ridePickupTime.get(Calendar.SECOND)
                )

        // Open (metered) rides show no fixed price. A positive discount is shown as an amount from
        // mishwar, a negative one as a red penalty, and zero as the plain metered label.
        if (ride.rideType == RideType.openRide) {
            container.findViewById<TextView>(R.id.text_price).text =
                "${getString(R.string.metered_ride)} (${discount} ${getString(R.string.currency)} ${getString(
                    R.string.from_mishwar
                )})"
            if (discount > 0) {
                container.findViewById<TextView>(R.id.text_price).text =
                    "${getString(R.string.metered_ride)} (${discount} ${getString(R.string.currency)} ${getString(
                        R.string.from_mishwar
                    )})"
            } else if (discount < 0) {
                // For a negative discount the sign is dropped, e.g. -10 shows as "(10 <currency>
                // <as_penalty>)". The label part is white and the bracket part is red, and the
                // span bounds come from the prefix length.
                val meteredRide = getString(R.string.metered_ride) + " "
                val penaltyText =
                    "(${-discount} ${getString(R.string.currency)} ${getString(R.string.as_penalty)})"

                val coloredString = meteredRide + penaltyText
                val spannable = SpannableString(meteredRide + penaltyText)

                spannable.setSpan(
                    ForegroundColorSpan(Color.WHITE), 0, meteredRide.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    ForegroundColorSpan(Color.RED), meteredRide.length, coloredString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                container.findViewById<TextView>(R.id.text_price)
                    .setText(spannable, TextView.BufferType.SPANNABLE)
            } else {
                container.findViewById<TextView>(R.id.text_price).text =
                    getString(R.string.metered_ride)
            }
        } else {
            if (discount > 0) {
                // Fixed-price rides with a bonus show price plus discount, e.g. price 80 and
                // discount 20 show "100 <currency> (20 <currency> <from_mishwar>)". A null price
                // counts as 0 here.
                container.findViewById<TextView>(R.id.text_price).text =
                    "${((ride.price ?: 0) + discount).toString()} ${getString(R.string.currency)} (${discount} ${getString(
                        R.string.currency
                    )} ${getString(
                        R.string.from_mishwar
                    )})"
            } else if (discount < 0) {
                // Same white/red split as the metered case, with the price and currency as the
                // white prefix.
                val rideCost = ride.price.toString() + " " + getString(R.string.currency) + " "
                val penaltyText =
                    "(${-discount} ${getString(R.string.currency)} ${getString(R.string.as_penalty)})"

                val coloredString = rideCost + penaltyText
                val spannable = SpannableString(rideCost + penaltyText)

                spannable.setSpan(
                    ForegroundColorSpan(Color.WHITE), 0, rideCost.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    ForegroundColorSpan(Color.RED), rideCost.length, coloredString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                container.findViewById<TextView>(R.id.text_price)
                    .setText(spannable, TextView.BufferType.SPANNABLE)
            } else {
                container.findViewById<TextView>(R.id.text_price).text =
                    ride.price.toString() + " " + getString(R.string.currency)
            }
        }

        findViewById<TextView>(R.id.carTypeText).text = ride.carType.uiName
    }

    /**
     * Holds a full wake lock that releases itself after 30 seconds. The window flags let the
     * request show over the lock screen and turn the screen on.
     */
    fun keepScreenOn() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK,
            "Mishwar new request"
        )

        wl.acquire((30 * 1000).toLong())

        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
    }

    private fun playTone() {

        // Stopping first makes each beep start from the beginning, instead of a new beep being
        // asked for while one is still sounding.
        stopTone()
        ringtone.play()
    }

    private fun stopTone() {
        ringtone.stop()
    }

    /**
     * Called on each timer tick with the seconds left; the map is re-zoomed on every tick.
     */
    fun onTick(seconds: Int) {
        presenter.onTimerTick(seconds)
        mapManager?.zoomMap()
        Log.i("New Request", "On Tick")
    }

    fun setProgressBar(seconds: Int) {
        // Beeps only on even seconds, so once every two ticks, and never while the activity is
        // paused or silenced.
        if (seconds % 2 == 0 && !isSilence) {
            playTone()
        }
        container.findViewById<TextView>(R.id.secondsRemaining).text = seconds.toString()
        container.findViewById<ProgressBar>(R.id.bar_timer).progress = seconds
    }

    /**
     * Hides reject while accepting is in progress and stops the beep.
     */
    fun setWaitingForAccepting() {
        container.findViewById<TextView>(R.id.text_accept).text = getString(R.string.accepting_ride)
        container.findViewById<TextView>(R.id.text_reject).visibility = View.INVISIBLE
        stopTone()
    }

    fun setWaitingForRejecting() {
        container.findViewById<TextView>(R.id.text_accept).text = getString(R.string.rejecting_ride)
        container.findViewById<TextView>(R.id.text_reject).visibility = View.VISIBLE
        stopTone()
    }

    fun setRidePending() {
        container.findViewById<TextView>(R.id.text_accept).text = getString(R.string.accept)
        container.findViewById<TextView>(R.id.text_accept).visibility = View.VISIBLE
        container.findViewById<TextView>(R.id.text_reject).text = getString(R.string.reject)
        container.findViewById<TextView>(R.id.text_reject).visibility = View.VISIBLE
    }

    /**
     * On acceptance, opens MapsActivity with "from" set to fromNewRequest, then closes this
     * screen.
     */
    fun setRideAccepted() {
        startActivity<MapsActivity>(
            "from" to MapsIntent.fromNewRequest.name
        )

        finish()
    }

    fun setRideRejected() {

        finish()
    }

    /**
     * Together with onResume, this keeps beeps to the time the screen is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        stopTone()
        isSilence = true
    }

    fun setRideTimedOut() {
        finish()
    }

    /**
     * Back is ignored, so the screen only closes by accepting, rejecting, timing out or an
     * explicit finish.
     */
    override fun onBackPressed() {
    }

    fun onTimerFinish() {
        presenter.onTimerFinish()
    }

    override fun onResume() {
        super.onResume()
        isSilence = false
    }

    /**
     * After a failed accept, done opens MapsActivity without the "from" extra and closes this
     * screen.
     */
    fun showRideCannotBeAcceptedDialog() {
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setMessage(getString(R.string.failed_to_accept_ride))
        alertBuilder.setPositiveButton(R.string.done) { _, _ ->
            startActivity<MapsActivity>()
            finish()
        }
        alertBuilder.show()
    }

    /**
     * Each network failure shows its own toast, then lets the presenter reset through onError.
     */
    override fun onUnauthorized() {
        toast(R.string.invalid_request)
        presenter.onError()
    }

    override fun invalidRequest() {
        toast(R.string.invalid_request)
        presenter.onError()
    }

    override fun onUnknownErrorOccurred() {
        toast(R.string.unknown_error)
        presenter.onError()
    }

    override fun onConnectionError() {
        toast(R.string.connection_error)
        presenter.onError()
    }

    /**
     * Shows the system dialog for turning on location, using LOCATION_RESOLUTION_RESULT_CODE. If
     * the dialog cannot be launched, a toast is shown instead.
     */
    internal fun requestEnablingLocation(status: Status) {
        try {
            status.startResolutionForResult(this, Constants.LOCATION_RESOLUTION_RESULT_CODE)
        } catch (e: IntentSender.SendIntentException) {
            toast("This app does not support your device (startResolutionForResult thrownan error")
        }
    }

    /**
     * Uses the permission manager's own request code, so the permission result can be matched to
     * it.
     */
    internal fun requestLocationPermission(permissionsArray: Array<String>) {
        ActivityCompat.requestPermissions(
            this, permissionsArray,
            this.permissionManager.PERMISSION_REQUEST_LOCATION
        )
    }

    /**
     * Location is connected while the activity is started and disconnected in onStop, in pairs.
     */
    override fun onStart() {
        super.onStart()

        locationManager.connect()
    }

    override fun onStop() {
        super.onStop()

        locationManager.disconnect()
        stopTone()
    }

    /**
     * Without a current location, shows a message and skips the radius check entirely.
     */
    fun showDistance(pickup: LatLng, here: LatLng?) {
        if (here == null) {
            container.findViewById<TextView>(R.id.text_distance).text =
                getString(R.string.couldnt_find_location)
            return
        }
        val pickupLoc = Location("")
        pickupLoc.latitude = pickup.latitude
        pickupLoc.longitude = pickup.longitude

        val hereLoc = Location("")
        hereLoc.latitude = here.latitude
        hereLoc.longitude = here.longitude

        // distance in kilometres
        val distance = pickupLoc.distanceTo(hereLoc) / 1000

        // A request beyond a non-zero radius clears the persisted request and closes the screen,
        // e.g. 12.3 km against a radius of 10. Otherwise 3.5 km is shown as "3.50 Km".
        if(searchRadius != 0.0 && distance > searchRadius) {
            toast("Request is too far")
            driverPersistence.incomingRequest = null
            finish()
            return
        }

        container.findViewById<TextView>(R.id.text_distance).text =
            "${distance.toDouble().format(2)} Km"
    }

    /**
     * Formats with the default locale, so the decimal separator follows the device settings.
     */
    fun Double.format(digits: Int): String = "%.${digits}f".format(this)

}
