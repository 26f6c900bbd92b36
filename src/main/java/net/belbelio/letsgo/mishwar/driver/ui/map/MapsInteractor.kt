/*
 * Connects the driver map presenter to the server and local storage. The car type, ongoing ride,
 * discount and route polylines are not held here: each property reads from and writes to
 * driverPersistenceManager, so the stored values are the only state. Actions that need a location
 * or FCM token check for one first and report a missing one to the presenter. Ride status changes
 * copy the stored ride, change the copy, write it back, then notify the presenter. The balance
 * request also passes this object as the RideBalanceUpdateCallback, whose onRideBalanceUpdated
 * clears the ride.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import com.google.android.gms.maps.model.PolylineOptions
import net.belbelio.letsgo.mishwar.driver.commons.PersistenceManager
import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.data.RideType
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.fcm.getFcmToken
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import net.belbelio.letsgo.mishwar.driver.network.oauth.BASIC_SUCCESS
import net.belbelio.letsgo.mishwar.driver.ui.map.balance.BalanceResponse
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManager
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.OngoingRideStatus
import net.belbelio.letsgo.mishwar.driver.ui.map.updateride.CompleteRideDetails
import net.belbelio.letsgo.mishwar.driver.ui.map.updateride.StatusRequestDetails
import net.belbelio.letsgo.mishwar.driver.ui.previous_rides.RidesListResponse

class MapsInteractor(
    override val presenter: MapsPresenter,
    val driverPersistenceManager: DriverPersistenceManager,
    val persistenceManager: PersistenceManager,
    val serverCaller: ServerCaller,
    val locationManager: DeviceLocationManager
) : NetworkInteractor ,
    RideBalanceUpdateCallback{

    /**
     * Each of these properties has no backing field: the getter and private setter go to
     * driverPersistenceManager, so only this class's methods can change the stored values.
     */
    var currentCarType: CarTypeDto
        get() = driverPersistenceManager.currentCarType
    private set(value) {driverPersistenceManager.currentCarType = value}
    var ongoingRide: RideDs?
        get() = driverPersistenceManager.ongoingRide
    private set(value) {driverPersistenceManager.ongoingRide = value}
    var discount: Int
        get() = driverPersistenceManager.discount
    private set(value) {driverPersistenceManager.discount = value}
    var routePolylineOptions: Pair<PolylineOptions?, PolylineOptions?>
        get() = driverPersistenceManager.ongoingRideRouteOptions
    private set(value) {driverPersistenceManager.ongoingRideRouteOptions = value}
    /**
     * A missing identity, or a null isEconomic, counts as economic.
     */
    fun driverIsEconomic() = driverPersistenceManager.identity?.isEconomic?: true

    /**
     * Runs execute only when getLocation delivers a non-null location; otherwise the presenter
     * shows that location is unavailable and execute is skipped.
     */
    fun withLocationEnabled(execute: () -> Unit) =
        locationManager.getLocation {
            if (it == null){
                presenter.showLocationNotAvailable()
            } else execute()
        }

    /**
     * The server call carries the token, location, car type id and ride id. The car type is saved
     * only in the success callback onStatusSetActive, not here.
     */
    fun setActive(carTypeDto: CarTypeDto, mapsPresenter: MapsPresenter) = locationManager.getLocation {
        if(it == null) mapsPresenter.showLocationNotAvailable()
        else{
            // A null FCM token skips the request and reports a connection error.
            getFcmToken()?.let { fcmToken ->
                val carTypeId = carTypeDto.id
                // -1 stands in the request for "no ongoing ride".
                val rideId = ongoingRide?.id?: -1L
                serverCaller.setActive(fcmToken, it, carTypeId, rideId,
                    {onStatusSetActive(carTypeDto)}, this@MapsInteractor )
            }?: presenter.onConnectionError()
        }
    }

    /**
     * Stores the new car type before telling the presenter, so the presenter reads the updated
     * value.
     */
    fun onStatusSetActive(carTypeDto: CarTypeDto){
        currentCarType = carTypeDto
        presenter.onStatusSetActive(carTypeDto)
    }

    /**
     * Clears the driver-specific fields one by one, then the general session fields, before
     * deleteAll.
     */
    fun logout() {
        this.driverPersistenceManager.identity = null
        this.driverPersistenceManager.currentCarType = CarTypeDto.Inactive
        this.driverPersistenceManager.ongoingRideStatus = OngoingRideStatus.noRide
        this.driverPersistenceManager.ongoingRide = null
        this.persistenceManager.accessToken = ""
        this.persistenceManager.refreshToken = ""
        this.persistenceManager.identity = null
        this.persistenceManager.isLoggedIn = false
        this.persistenceManager.deleteAll()
    }

    /**
     * Unlike setActive, the local state turns inactive right after the request is sent, without
     * waiting for the server. The success callback is empty.
     */
    fun disableActive() {
        getFcmToken()?.let {
            serverCaller.disableActive(it,
                {},
                this@MapsInteractor )
            onStatusSetInactive()
        }?: presenter.onConnectionError()
    }

    private fun onStatusSetInactive(){
        currentCarType = CarTypeDto.Inactive
        presenter.onStatusSetInactive()
    }

    /**
     * With no ongoing ride id, nothing is sent. The status goes to the server as its enum name and
     * is also passed as the enum.
     */
    fun updateOngoingRideStatusTo(newStatus: RideStatus) {
        ongoingRide?.id?.let {
            serverCaller.updateRideDetails(
                StatusRequestDetails(it, newStatus.name), newStatus,
                this@MapsInteractor)
        }
    }

    /**
     * Sends the payment with the ride id; this object is passed twice, as the network interactor
     * and as the balance callback.
     */
    fun completeOngoingRide(payment: Double) {
        ongoingRide?.id?.let {
            serverCaller.updateRideBalance(
                CompleteRideDetails(it, payment), RideStatus.completed,
                this@MapsInteractor, this@MapsInteractor)
        }
    }

    /**
     * Reassigning ongoingRide goes through the setter, which persists the copy. The price is
     * replaced only for a completed open ride: completed with price 40 stores 40, but a completed
     * non-open ride keeps its old price. With no ongoing ride, null is written back.
     */
    fun onRideStatusUpdated(newStatus: RideStatus, price: Int) {
        val ride = ongoingRide?.copy()
        ride?.status = newStatus
        if (newStatus == RideStatus.completed)
            if (ongoingRide?.rideType == RideType.openRide)
                ride?.price = price
        ongoingRide = ride
        presenter.onRideStatusChangedTo(newStatus)
    }

    /**
     * Both arguments are ignored; the ride is cleared whatever status or price arrives.
     */
    override fun onRideBalanceUpdated(newStatus: RideStatus, price: Int) {
        clearOngoingRide()
    }

    /**
     * Resets both route halves and sets the discount to 0 along with the ride.
     */
    fun clearOngoingRide() {
        ongoingRide = null
        discount = 0
        routePolylineOptions = null to null
        presenter.onOngoingRideCleared()
    }

    /**
     * With no ongoing ride id, the ride is cleared locally at once and onRideCanceled is never
     * called.
     */
    fun cancelRide(onRideCanceled: () -> Unit, reason: String) {
        ongoingRide?.id?.let { serverCaller.cancelRide(reason, it,
        onRideCanceled, this) }?: clearOngoingRide()
    }

    fun onRideDestinationChanged() {
        presenter.showRideUiAndMarkersOnMap()
    }

    fun onPassengerCancelledRide() {
        presenter.onPassengerCancelledRide()
    }

    fun onOpenRidePriceChanged() {
        presenter.showRidePrice()
    }

    /**
     * The pair holds the current-to-pickup route first and the pickup-to-destination route second.
     * Each saver replaces only its own half.
     */
    fun savePickupToDestRoutePolylineOptions(polylineOptions: PolylineOptions) {
        routePolylineOptions = routePolylineOptions.first to polylineOptions
    }

    fun saveCurrentToPickupRoutePolylineOptions(polylineOptions: PolylineOptions) {
        routePolylineOptions = polylineOptions to routePolylineOptions.second
    }

    /**
     * Makes the same stored update as onRideStatusUpdated but sends a different presenter
     * callback.
     */
    fun onOutdatedRideStatus(newStatus: RideStatus, price: Int) {
        val ride = ongoingRide?.copy()
        ride?.status = newStatus
        if (newStatus == RideStatus.completed)
            if (ongoingRide?.rideType == RideType.openRide)
                ride?.price = price
        ongoingRide = ride
        presenter.onOutdatedRideStatus(newStatus)
    }

    fun getDriverBalance(onBalanceLoaded: (BalanceResponse) -> Unit) {
        serverCaller.getDriverBalance(onBalanceLoaded, this)
    }

    /**
     * Any status other than BASIC_SUCCESS yields an empty list, so a failed call looks the same as
     * having no rides.
     */
    suspend fun checkNumberOfIncomingRides():  ArrayList<RidesListResponse.RidesListDto> {
        val ridesResponse = serverCaller.getOngoingRidesSynchronously()
        return if (ridesResponse.status == BASIC_SUCCESS) ridesResponse.rideList
        else arrayListOf()
    }

    fun rideCannotBeUpdatedYet(waitingDelay: Int) {
        presenter.rideCannotBeUpdatedYet(waitingDelay)
    }

    /**
     * Writes back a copy with the open ride type; with no ongoing ride, null stays stored.
     */
    fun changeRideTypeToOpen() {
        val ride = ongoingRide?.copy()
        ride?.apply {
            rideType = RideType.openRide
        }
        ongoingRide = ride
    }
}
