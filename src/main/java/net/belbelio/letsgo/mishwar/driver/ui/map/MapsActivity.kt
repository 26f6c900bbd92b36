/*
 * Hosts the driver's main map screen. Its presenter, interactor and map, location, permission,
 * dialog and drawer helpers are built lazily and wired together in onCreate. It then acts as the
 * view the presenter drives, switching ride panels, buttons, price text and dialogs. Taps go to
 * the presenter or the map manager, and results come back through the public show and hide
 * methods. onCreate sets the interactor and notification receiver; onStart connects location,
 * registers for EventBus and connectivity broadcasts and calls onViewReady; onStop undoes those
 * registrations; onResume refreshes balance and pending request. Permission and
 * location-resolution results are sent back to the helpers that started them.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.format.DateUtils
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.navigation.NavigationView

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.Constants
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.commons.update.VersionCodePresenter
import net.belbelio.letsgo.mishwar.driver.fcm.ridecancel.OpenRideDestinationChangedEvent
import net.belbelio.letsgo.mishwar.driver.fcm.ridecancel.OpenRidePriceChangedEvent
import net.belbelio.letsgo.mishwar.driver.fcm.ridecancel.RideCancelledEvent
import net.belbelio.letsgo.mishwar.driver.fcm.ridecancel.StatusChangedEvent
import net.belbelio.letsgo.mishwar.driver.ui.about.AboutActivity
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.DashboardActivity
import net.belbelio.letsgo.mishwar.driver.ui.dashboard.info.PaymentInfoActivity
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginActivity
import net.belbelio.letsgo.mishwar.driver.ui.login.outdated.OutdatedAppView
import net.belbelio.letsgo.mishwar.driver.ui.map.canceling.RideCancelDialogManager
import net.belbelio.letsgo.mishwar.driver.ui.map.incomingrequest.IncomingRequestPresenter
import net.belbelio.letsgo.mishwar.driver.ui.map.notifications.NotificationsReceiver
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp
import net.belbelio.letsgo.mishwar.driver.ui.previous_rides.PreviousRidesActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.okButton
import org.jetbrains.anko.toast
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Implements MapsView for the presenter, and also exposes many public non-override methods that
 * collaborators call directly, so removing one may break callers outside the interface.
 */
class MapsActivity :
    AppCompatActivity(),
    MapsView {

    /**
     * Assigned in onCreate. The EventBus subscribers below read it, and registration happens only
     * in onStart, so it is always set before any event arrives.
     */
    private lateinit var notificationReceiver: NotificationsReceiver

    /**
     * Every helper below is created on first access through by lazy, so creation order follows
     * use, not declaration order.
     */
    private val drawerManager: DrawerManager by lazy {
        DrawerManager(this)
    }

    private val dialogManager: DialogManager by lazy {
        DialogManager(this)
    }

    private val presenter: MapsPresenter by lazy {
        MapsPresenter(this)
    }

    /**
     * Passes the car type to the location service connection, which sends location updates while
     * the driver is available.
     */
    private val locationUpdateServiceConnection: LocationUpdateServiceConnection by lazy {
        LocationUpdateServiceConnection(this)
    }

    /**
     * Receives requestEnablingLocation as its callback. The resolution it starts comes back
     * through onActivityResult and then onResolutionResult.
     */
    private val deviceLocationEnabler: DeviceLocationEnabler by lazy {
        DeviceLocationEnabler(this::requestEnablingLocation, this)
    }

    /**
     * Receives requestLocationPermission as its callback. The answer comes back through
     * onRequestPermissionsResult, which forwards it here.
     */
    private val permissionManager: LocationPermissionManager by lazy {
        LocationPermissionManager(this, this::requestLocationPermission)
    }

    /**
     * Built from the permission manager and the location enabler, so asking for a location can
     * trigger either a permission request or a location-settings resolution.
     */
    private val locationManager: DeviceLocationManager by lazy {
        DeviceLocationManager(
            context = this,
            locationPermissionManager = permissionManager,
            deviceLocationEnabler = deviceLocationEnabler
        )
    }

    /**
     * Serves as the map-ready callback in onCreate. It also handles all camera zoom buttons and
     * navigation, reading ride points from the presenter passed to it.
     */
    private val mapManager: GoogleMapManager by lazy {
        GoogleMapManager(this, permissionManager, locationManager)
    }

    /**
     * The interactor reports to the presenter, and onCreate passes the interactor back with
     * setInteractor, closing the presenter–interactor loop. It gets its own
     * DriverPersistenceManagerImp instance, separate from the one given to
     * incomingRequestPresenter.
     */
    private val interactor: MapsInteractor by lazy {
        MapsInteractor(
            presenter = presenter,
            driverPersistenceManager = DriverPersistenceManagerImp(this),
            persistenceManager = Global.persistence,
            serverCaller = Global.serverCaller,
            locationManager = locationManager
        )
    }

    /**
     * Registered for CONNECTIVITY_ACTION between onStart and onStop only.
     */
    private val networkReceiver: BroadcastReceiver by lazy {
        NetworkReceiver()
    }

    private val incomingRequestPresenter: IncomingRequestPresenter by lazy {
        IncomingRequestPresenter(
            activity = this,
            driverPersistenceManager = DriverPersistenceManagerImp(this)
        )
    }

    private val versionCodePresenter: VersionCodePresenter by lazy {
        VersionCodePresenter(
            view = OutdatedAppView(this)
        )
    }

    /**
     * Public rather than private, so code outside the activity can reach the cancellation dialogs.
     */
    val cancellationDialogManager: RideCancelDialogManager by lazy {
        RideCancelDialogManager(this, layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_maps)
        // Locks the screen to portrait, so layout measurements such as the ride-info slide offset
        // never have to handle landscape.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives asynchronously. Until mapManager receives its callback, camera and
        // marker calls work on a map that is not ready yet.
        mapFragment.getMapAsync(mapManager)

        // Must run before any presenter call that relies on the interactor, including
        // onViewHasIntent below and onViewReady in onStart.
        presenter.setInteractor(interactor)

        // Wraps the interactor so pushed ride events such as cancellation and price or destination
        // changes reach the business logic.
        notificationReceiver = NotificationsReceiver(interactor)

        // setup drawer with navigation view.
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        drawerManager.setupDrawer(drawerLayout, navigationView)

        // setup onClick listeners
        setupOnClickListeners()

        // The optional "from" extra must be the exact name of a MapsIntent constant. Enum valueOf
        // throws IllegalArgumentException for any other string.
        intent.getStringExtra("from")?.let {
            presenter.onViewHasIntent(MapsIntent.valueOf(it))
        }

        // Runs once per creation, not on every resume.
        checkVersionCode()
    }

    private fun checkIncomingRequest() {
        incomingRequestPresenter.checkIncomingRequest()
    }

    private fun checkVersionCode() {
        // Stays at -1 if the package info can't be read, and that sentinel is passed to the
        // presenter unchanged.
        var localVersionCode: Int = -1
        try {
            val pInfo: PackageInfo? = packageManager?.getPackageInfo(packageName, 0)
            localVersionCode = pInfo?.versionCode ?: -1
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        versionCodePresenter.checkVersionCode(localVersionCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Forwards every permission result. The manager decides from the request code whether the
        // result belongs to it.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun getDriverBalance() {
        // The callback fires with the fetched balance. The low-balance alert appears whenever the
        // balance is at or below the minimum, so equal values also trigger it.
        presenter.getDriverBalance { balanceDto ->
            if (balanceDto.balance <= balanceDto.minimumBalance) {
                alert(getString(R.string.low_balance_message)) {
                    okButton {  }
                }.show()
            }

            findViewById<NavigationView>(R.id.nav_view).apply {
                val headerView = this.getHeaderView(0)
                headerView.findViewById<TextView>(R.id.txt_name).apply {
                    // Shown in the drawer header with two decimals, e.g. a balance of 12.5 is
                    // written as "12.50 SDG".
                    text = "${balanceDto.balance.format(2)} SDG"
                }
            }
        }
    }

    /**
     * Formats with the default locale, so the decimal separator follows the device locale, e.g.
     * 3.14159 with digits 2 gives "3.14" in an English locale.
     */
    private fun Double.format(digits: Int) = String.format("%.${digits}f", this)

    /**
     * Connects each on-screen control to its handler. Ride actions go to the presenter. Camera
     * buttons go to mapManager, which reads ride points from the presenter.
     */
    private fun setupOnClickListeners() {
        findViewById<View>(R.id.viewRideInfo)!!
            .setOnClickListener {
                presenter.buttonViewRideInfoClicked()
            }

        findViewById<TextView>(R.id.textNotes)
            .setOnClickListener {
                presenter.showNotesClicked()
            }

        findViewById<View>(R.id.viewCallPassenger)
            .setOnClickListener {
                presenter.buttonViewCallPassengerClicked()
            }
        findViewById<View>(R.id.viewCancelRide)
            .setOnClickListener {
                presenter.buttonViewCancelRide()
            }
        findViewById<ImageButton>(R.id.buttonMapCurrentLoc)
            .setOnClickListener {
                mapManager.zoomToCurrentPoint()
            }

        findViewById<ImageButton>(R.id.buttonMapPickup)
            .setOnClickListener {
                mapManager.zoomToPickupPoint(presenter)
            }

        findViewById<ImageButton>(R.id.buttonMapDest)
            .setOnClickListener {
                mapManager.zoomToDestPoint(presenter)
            }

        findViewById<ImageButton>(R.id.buttonMapCurrentToPick)
            .setOnClickListener {
                mapManager.zoomToCurrentToPickupRoute(presenter)
            }

        findViewById<ImageButton>(R.id.buttonMapPickToDest)
            .setOnClickListener {
                mapManager.zoomToPickupToDestRoute(presenter)
            }

        findViewById<LinearLayout>(R.id.navigateToWaze).setOnClickListener {
            showNavigationDialog()
        }
        findViewById<LinearLayout>(R.id.switchToMeterButton).setOnClickListener {
            showConvertToMeterConfirmationDialog()
        }
        findViewById<TextView>(R.id.incomingRidesTextView).setOnClickListener {
            navigateToIncomingRides()
        }
    }

    fun startNavigation(point: LatLng) {
        try {
            // Tries the Waze deep link first. If no installed app handles it, startActivity throws
            // ActivityNotFoundException and the catch falls back to a generic geo: query.
            val uri = "waze://?ll=${point.latitude},${point.longitude}&navigate=yes"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            val uri = "geo:0,0?q=${point.latitude},${point.longitude}"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }

    /**
     * Hides every ride-specific camera control together with the navigate and switch-to-meter
     * buttons, leaving only the current-location button.
     */
    fun hideMapsSecondaryCameraControls() {
        findViewById<ImageButton>(R.id.buttonMapPickup).visibility = View.GONE
        findViewById<ImageButton>(R.id.buttonMapDest).visibility = View.GONE
        findViewById<ImageButton>(R.id.buttonMapCurrentToPick).visibility = View.GONE
        findViewById<ImageButton>(R.id.buttonMapPickToDest).visibility = View.GONE
        hideNavigateButton()
        hideSwitchToOpenRideButton()
    }

    /**
     * When noDest is true, only the pickup-related buttons return. The destination and
     * pickup-to-destination buttons stay hidden because there is no destination point.
     */
    fun showMapsSecondaryCameraControls(noDest: Boolean) {
        findViewById<ImageButton>(R.id.buttonMapPickup).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.buttonMapCurrentToPick).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.buttonMapDest).visibility =
                if (noDest) View.GONE else View.VISIBLE

        findViewById<ImageButton>(R.id.buttonMapPickToDest).visibility =
                if (noDest) View.GONE else View.VISIBLE
    }

    fun hideNavigateButton() {
        findViewById<LinearLayout>(R.id.navigateToWaze).visibility = View.GONE
    }

    fun showNavigateButton() {
        findViewById<LinearLayout>(R.id.navigateToWaze).visibility = View.VISIBLE
    }

    fun hideSwitchToOpenRideButton() {
        findViewById<LinearLayout>(R.id.switchToMeterButton).visibility = View.GONE
    }

    fun showSwitchToOpenRideButton() {
        findViewById<LinearLayout>(R.id.switchToMeterButton).visibility = View.VISIBLE
    }


    /**
     * Handles a "from" extra on a new intent delivered to an existing instance, using the same
     * MapsIntent.valueOf rule as onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        intent?.getStringExtra("from")?.let {
            presenter.onViewHasIntent(MapsIntent.valueOf(it))
        }
    }

    /**
     * Each registration here is paired with an unregister in onStop. Registering with EventBus
     * twice or unregistering a receiver that was never registered throws, so the two methods must
     * stay symmetric.
     */
    override fun onStart() {
        super.onStart()

        locationManager.connect()
        EventBus.getDefault().register(this)

        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        // Called last, after location, EventBus and the network receiver are live, so the
        // presenter's first updates can be shown and events are not missed.
        presenter.onViewReady()
    }

    override fun onStop() {
        super.onStop()
        locationManager.disconnect()
        unregisterReceiver(networkReceiver)

        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the location-settings resolution started in requestEnablingLocation is handled;
        // other request codes are ignored here.
        if (requestCode == Constants.LOCATION_RESOLUTION_RESULT_CODE) {
            deviceLocationEnabler.onResolutionResult(resultCode)
        }
    }

    fun showSelectionDialog(mainCarType: CarTypeDto, optionalCarType: CarTypeDto) {
        // The driver's choice between the two car types is passed to presenter.setActive.
        dialogManager.showSelectionDialog(mainCarType, optionalCarType, presenter::setActive)
    }

    override fun showDisableActiveDialog() {
        dialogManager.showDisableActiveDialog(presenter::disableActive)
    }

    override fun showLocationNotAvailableDialog() {
        dialogManager.showLocationNotAvailableDialog()
    }

    override fun setPrice(price: Int) {

    }

    /**
     * Starts periodic location sending through the service connection for the given car type.
     */
    fun startSendingLocationPeriodically(carType: CarTypeDto, duringRide: Boolean = false) {
        locationUpdateServiceConnection.startSendingLocationPeriodically(carType)
    }

    fun stopSendingLocation() {
        locationUpdateServiceConnection.stopSendingLocation()
    }

    fun checkNumberOfIncomingRides() {
        presenter.checkNumberOfIncomingRides()
    }

    /**
     * Text and listener are replaced together. A view keeps only one click listener, so each call
     * overwrites the previous action.
     */
    override fun setPrimaryButtonState(primaryButtonMessage: String, onClick: () -> Unit) {
        findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<Button>(R.id.button_primary)
            .text = primaryButtonMessage
        findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<Button>(R.id.button_primary)
            .setOnClickListener { onClick() }
    }

    /**
     * Same as the String overload but takes a string resource id.
     */
    fun setPrimaryButtonState(primaryButtonMessage: Int, onClick: () -> Unit) {
        findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<Button>(R.id.button_primary)
            .setText(primaryButtonMessage)
        findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<Button>(R.id.button_primary)
            .setOnClickListener { onClick() }
    }

    override fun showRideCompletedDialog() {
        toast(getString(R.string.thank_you_for_completing_ride))
    }

    override fun logout() {
        presenter.logout()
    }

    override fun navigateToLoginActivity() {
        // NEW_TASK with CLEAR_TASK removes this screen and the rest of the back stack, so Back
        // after logout can't return to the map.
        val intent = AnkoInternals.createIntent(this, LoginActivity::class.java, arrayOf())
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Opens PreviousRidesActivity in history mode, with show_previous_requests set to true, and
     * closes the drawer.
     */
    fun navigateToPreviousRides() {
        startActivity(
            AnkoInternals.createIntent(
                this, PreviousRidesActivity::class.java, arrayOf("show_previous_requests" to true)
            )
        )
        this.findViewById<DrawerLayout>(R.id.drawer_layout).apply {
            drawerManager.closeDrawer(this)
        }
    }

    /**
     * Opens the same activity with show_previous_requests set to false to list incoming ride
     * requests instead of history.
     */
    fun navigateToIncomingRides() {
        startActivity(
            AnkoInternals.createIntent(
                this, PreviousRidesActivity::class.java, arrayOf("show_previous_requests" to false)
            )
        )
        this.findViewById<DrawerLayout>(R.id.drawer_layout).apply {
            drawerManager.closeDrawer(this)
        }
    }

    override fun navigateToDashboardActivity() {
        startActivity(AnkoInternals.createIntent(this, DashboardActivity::class.java, arrayOf()))
    }

    fun navigateToAboutActivity() {
        startActivity(AnkoInternals.createIntent(this, AboutActivity::class.java, arrayOf()))
    }

    fun navigateToGeneralInfo() {
        AnkoInternals.internalStartActivity(this, PaymentInfoActivity::class.java, arrayOf())
    }

    /**
     * Uses the permission manager's request code so the result in onRequestPermissionsResult can
     * be matched back to it.
     */
    internal fun requestLocationPermission(permissionsArray: Array<String>) {
        ActivityCompat.requestPermissions(
            this,
            permissionsArray,
            permissionManager.PERMISSION_REQUEST_LOCATION
        )
    }

    /**
     * Status comes from the location settings check. startResolutionForResult shows the system
     * dialog, and its outcome returns in onActivityResult. If the dialog can't be sent, the driver
     * only gets a toast.
     */
    internal fun requestEnablingLocation(status: Status) {
        try {
            status.startResolutionForResult(this, Constants.LOCATION_RESOLUTION_RESULT_CODE)
        } catch (e: IntentSender.SendIntentException) {
            toast(getString(R.string.your_device_is_not_supported))
            Log.e(
                "MapsActivity",
                "This app does not support your device (startResolutionForResult thrown" +
                        "an error"
            )
        }
    }

    /**
     * Slides the ride-info panel back to its resting position.
     */
    override fun showRideInfo() {
        findViewById<View>(R.id.secondaryRideInfoLayout)
            .animate()
            .translationY(0F)
    }

    /**
     * Slides the panel down by its own height minus 40dp, leaving a 40dp strip visible. For
     * example, a 300dp panel moves 260dp. The height is read at call time, so it is 0 before
     * layout.
     */
    override fun hideRideInfo() {
        findViewById<View>(R.id.secondaryRideInfoLayout)
            .animate()
            .translationY((findViewById<View>(R.id.secondaryRideInfoLayout).height - dip(40)).toFloat())
    }

    /**
     * A 401-type response is handled like a manual logout.
     */
    override fun onUnauthorized() {
        logout()
    }

    /**
     * Each server-error callback closes any progress dialog first, so the screen is never left
     * blocked behind it.
     */
    override fun invalidRequest() {
        dialogManager.dismissProgressDialog()
        toast(R.string.invalid_request)
    }

    override fun onUnknownErrorOccurred() {
        dialogManager.dismissProgressDialog()
        toast(R.string.unknown_error)
    }

    override fun onConnectionError() {
        dialogManager.dismissProgressDialog()
        toast(R.string.connection_error)
    }

    fun showRideCannotBeConvertedToOpenRide() {
        toast(getString(R.string.ride_cannot_be_converted))
    }

    fun showRideConvertedSuccessfully() {
        toast(R.string.ride_converted_successfully)
        hideSwitchToOpenRideButton()
    }


    /**
     * Lets helpers convert dp to pixels using this activity's display metrics.
     */
    fun toDip(dp: Int) = dip(dp)

    fun showRideActionsAndInfo(ride: RideDs) {
        findViewById<View>(R.id.secondaryRideInfoLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.inMapActions).visibility = View.VISIBLE

        findViewById<TextView>(R.id.textPassengerName).text = ride.passengerName
        findViewById<TextView>(R.id.textPickupPointAddress).text = ride.pickupAddress
        findViewById<TextView>(R.id.textDestPointAddress).text = ride.destAddress
        // Notes are hidden while the ride is only accepted. After that, a null or empty note shows
        // the no-notes text.
        findViewById<TextView>(R.id.textNotes)
            .text = if (ride.status == RideStatus.accepted) {
            getString(R.string.notes_not_available_before_on_the_way)
        } else {
            ((if (ride.notes?.isEmpty() == true) null else ride.notes) ?: getString(R.string.no_notes))
        }
        // Shows the ride time relative to now at minute granularity, e.g. "5 minutes ago" or "in
        // 10 minutes".
        findViewById<TextView>(R.id.textTime).text = DateUtils.getRelativeTimeSpanString(
            ride.time.time,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS
        )
            .toString()

        showRidePrice()

        // The notes dialog opens by itself only once the driver is on the way and the note has
        // text.
        if (ride.status == RideStatus.onTheWay && ride.notes?.isNotEmpty() == true) {
            showNotes()
        }
    }

    fun showRidePrice() {
        // Uses a price of 0 when there is no ongoing ride.
        val price: Int = presenter.ongoingRide?.price ?: 0
        val discount: Int = presenter.discount

        // INVISIBLE rather than GONE keeps the hidden label's space in the layout.
        findViewById<TextView>(R.id.textPriceSdg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.textPrice).visibility = View.VISIBLE

        // With a discount, the resource string is built from the full and discounted prices. The
        // span then strikes through as many leading characters as the full price has digits. For
        // example, price 450 with discount 50 strikes characters 0 to 3 ("500").
        if (discount > 0) {
            findViewById<TextView>(R.id.textPrice)
                .setText(
                    getString(R.string.discounted_price_sdg, price + discount, price),
                    TextView.BufferType.SPANNABLE
                )
            with(findViewById<TextView>(R.id.textPrice)) {
                (this.text as Spannable).setSpan(
                    StrikethroughSpan(),
                    0,
                    "${price + discount}".length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } else {
            findViewById<TextView>(R.id.textPrice).text = "$price SDG"
        }

        // The font size is chosen from the length of the displayed text, including currency and
        // any second price, not from the number itself.
        val priceLength: Int = findViewById<TextView>(R.id.textPrice).length()
        val textSizeMax = 38f
        val textSizeMin = 22f
        val fontRange = textSizeMax - textSizeMin
        val priceRangeMin = 3
        val priceRangeMax = 11

        // Up to 3 characters uses 38sp, and more than 11 uses 22sp. In between, the size is 38 −
        // 16·len/11, so length 7 gives about 27.8sp and length 11 gives exactly 22sp.
        when {
            priceLength <= priceRangeMin -> findViewById<TextView>(R.id.textPrice).textSize = textSizeMax
            priceLength > priceRangeMax -> findViewById<TextView>(R.id.textPrice).textSize = textSizeMin
            else -> findViewById<TextView>(R.id.textPrice).textSize =
                textSizeMax - (fontRange * priceLength / priceRangeMax)
        }
    }

    /**
     * Besides hiding the views, it also collapses the panel, so a later showRideActionsAndInfo
     * starts collapsed until showRideInfo is called.
     */
    fun hideRideActionsAndInfo() {
        findViewById<View>(R.id.secondaryRideInfoLayout).visibility = View.GONE
        findViewById<View>(R.id.inMapActions).visibility = View.GONE
        hideRideInfo()
    }

    /**
     * The message defaults to the title when only one string is given.
     */
    fun showProgressDialog(title: String, message: String = title) {
        dialogManager.showProgressDialog(title, message)
    }

    fun dismissProgressDialog() {
        dialogManager.dismissProgressDialog()
    }

    fun callNumber(num: String) {
        // ACTION_DIAL only opens the dialer with the number filled in. The driver still has to
        // press call, so no call permission is needed.
        startActivity(Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$num")
        })
    }

    fun showRideCannotBeCancelledDialog() {
        toast(getString(R.string.ride_cannot_be_cancelled))
    }

    /**
     * The pair carries two route polylines, and destPoint may be null for rides without a
     * destination.
     */
    fun showMarkersAndRoute(
        pickupPoint: LatLng,
        destPoint: LatLng?,
        routeOptionsPair: Pair<PolylineOptions?, PolylineOptions?>
    ) {
        mapManager.showRideMarkers(pickupPoint, destPoint, routeOptionsPair)
    }

    fun clearMap() {
        mapManager.clearMap()
    }

    fun showPassengerCancelledRideDialog() {
        dialogManager.showPassengerCancelledRideDialog()
    }

    /**
     * Delivered on the main thread. Like the other subscribers, it forwards to the notification
     * receiver and so to the interactor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRideCancelled(event: RideCancelledEvent) {
        notificationReceiver.onPassengerCancelledRide()
    }

    /**
     * Runs every time the screen comes to the foreground, so the balance and any pending incoming
     * request are refreshed after returning from other screens.
     */
    override fun onResume() {
        super.onResume()

        getDriverBalance()
        checkIncomingRequest()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRideDestinationChanged(event: OpenRideDestinationChangedEvent) {
        notificationReceiver.onRideDestinationChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRidePriceChanged(event: OpenRidePriceChangedEvent) {
        notificationReceiver.onOpenRidePriceChanged()
    }

    fun showTimeIsEarlyForRide() {
        dialogManager.showTimeIsEarlyForRide()
    }

    fun showPaymentLessThanRequiredPrice() {
        dialogManager.showPaymentLessThanRequiredPrice()
    }

    fun showPayment50SdgGreaterThanRequiredPrice() {
        dialogManager.showPayment50SdgGreaterThanRequiredPrice()
    }

    /**
     * Asks the presenter to hide the current request, then closes the drawer, since this is
     * started from a drawer item.
     */
    fun hideCurrentRequest() {
        presenter.hideCurrentRequest()

        findViewById<DrawerLayout>(R.id.drawer_layout).apply {
            drawerManager.closeDrawer(this)
        }
    }

    fun showRideCannotBeSetHidden() {
        toast(getString(R.string.ride_set_hidden_condition))
    }

    fun showCannotCallPassengerBeforeOnTheWayDialog() {
        dialogManager.showCannotCallPassengerBeforeOnTheWayDialog()
    }

    fun savePickupToDestRoutePolylineOptions(polylineOptions: PolylineOptions) {
        presenter.savePickupToDestRoutePolylineOptions(polylineOptions)
    }

    fun saveCurrentToPickupRoutePolylineOptions(polylineOptions: PolylineOptions) {
        presenter.saveCurrentToPickupRoutePolylineOptions(polylineOptions)
    }

    fun setDriverStatus(status: String?) {
        findViewById<TextView>(R.id.textDriverCurrentStatus).text = status
    }

    /**
     * Only asks the presenter for the cancellation fees. Nothing is cancelled until
     * showConfirmCancel's dialog is confirmed.
     */
    fun startCancellationProcess() {
        presenter.getCancellationFees()
    }

    fun showConfirmCancel(fees: Double) {
        // Confirming the dialog calls presenter.cancelRide.
        dialogManager.showConfirmCancel(fees, presenter::cancelRide)
    }

    fun showOutdatedRideStatus() {
        dialogManager.showOutdatedRideStatus()
    }

    /**
     * The dialog passes the entered amount to postPayment.
     */
    fun getPayment(postPayment: (Double) -> Unit) {
        dialogManager.getPayment(postPayment)
    }

    fun confirmPayment(amountDeducted: Int, onPaymentConfirmed: () -> Unit) {
        dialogManager.confirmPayment(amountDeducted, onPaymentConfirmed)
    }

    fun showNotesNotAvailableBeforeOnTheWayDialog() {
        val notes = getString(R.string.notes_not_available_before_on_the_way)
        dialogManager.showNotesDialog(notes)
    }

    /**
     * Reads the notes from the current ongoing ride and shows the no-notes text when there is no
     * ride or no notes.
     */
    fun showNotes() {
        val notes = presenter.ongoingRide?.notes?.takeIf { it.isNotEmpty() } ?: getString(R.string.no_notes)
        dialogManager.showNotesDialog(notes)
    }

    private fun showNavigationDialog() {
        // The option picked in the dialog goes to mapManager.navigate together with the presenter.
        dialogManager.showNavigationDialog {
            mapManager.navigate(it, presenter)
        }
    }

    private fun showConvertToMeterConfirmationDialog() {
        // Confirming calls presenter.convertToOpenRide. Success comes back through
        // showRideConvertedSuccessfully, which also hides the button.
        dialogManager.showConvertToMeterConfirmationDialog(presenter::convertToOpenRide)
    }


    @SuppressLint("SetTextI18n")
    fun showBookingKey(bookingKey: String?) {
        val bookingKeyString = getString(R.string.booking_key)
        // A null key is shown as a row of dashes next to the label.
        findViewById<TextView>(R.id.textRideBookingKey).text =
                "$bookingKeyString: ${bookingKey ?: "- - - - - -"}"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInternetConnectionChanged(event: StatusChangedEvent) {
        // Any non-zero status means disconnected. The red banner is made visible and faded in. On
        // reconnect, the green banner fades to transparent after 3 seconds but stays VISIBLE.
        if (event.status != StatusChangedEvent.ONLINE) {
            findViewById<TextView>(R.id.networkStatusTextView)?.setBackgroundResource(R.color.red_300)
            findViewById<TextView>(R.id.networkStatusTextView)?.text = getString(R.string.network_status_disconnected)

            findViewById<CardView>(R.id.networkStatusCardView)?.visibility = View.VISIBLE
            findViewById<CardView>(R.id.networkStatusCardView)?.animate()?.alpha(1F)
        } else {
            findViewById<TextView>(R.id.networkStatusTextView)?.setBackgroundResource(R.color.green_200)
            findViewById<TextView>(R.id.networkStatusTextView)?.text = getString(R.string.connected)
            Handler().postDelayed({
                findViewById<CardView>(R.id.networkStatusCardView)?.animate()?.alpha(0F)
            }, 3000)
        }
    }

    /**
     * Shows the incoming-rides link with the given count as a badge.
     */
    fun showIncomingRidesNotification(size: Int) {
        findViewById<TextView>(R.id.incomingRidesTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.incomingRidesNotificationTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.incomingRidesNotificationTextView).text =
            "$size"
    }

    fun hideIncomingRidesNotification() {
        findViewById<TextView>(R.id.incomingRidesTextView).visibility = View.GONE
        findViewById<TextView>(R.id.incomingRidesNotificationTextView).visibility = View.GONE
    }

    /**
     * The delay is passed as text into the wait message resource.
     */
    fun rideCannotBeUpdatedYet(waitingDelay: Int) {
        toast(getString(R.string.wait_before_update_status, "$waitingDelay"))
    }
}
