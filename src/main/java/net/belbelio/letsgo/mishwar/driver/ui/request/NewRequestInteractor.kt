/*
 * Saves accepted rides locally, sends rejections and final payments through ServerCaller, and
 * reports results back to NewRequestPresenter. Accepting makes no server call: the ride is marked
 * accepted and stored as the ongoing ride, together with its discount. For rejection and the
 * payment update, this object is passed as the network interactor. Their success callbacks,
 * onRideRejected and onRideBalanceUpdated, forward to the presenter. onRideBalanceUpdated first
 * clears the ongoing ride, the discount and the route options.
 */
package net.belbelio.letsgo.mishwar.driver.ui.request

import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import net.belbelio.letsgo.mishwar.driver.ui.map.RideBalanceUpdateCallback
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManager
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.OngoingRideStatus
import net.belbelio.letsgo.mishwar.driver.ui.map.updateride.CompleteRideDetails

class NewRequestInteractor(
    override val presenter: NewRequestPresenter,
    val serverCaller: ServerCaller,
    val driverPersistenceManager: DriverPersistenceManager
) : NetworkInteractor, RideBalanceUpdateCallback {

    /**
     * The status is set on the passed ride object itself before it is persisted.
     */
    fun onRideAccepted(ride: RideDs, discount: Int) {
        ride.status = RideStatus.accepted
        driverPersistenceManager.ongoingRide = ride
        driverPersistenceManager.discount = discount
        driverPersistenceManager.ongoingRideStatus = OngoingRideStatus.ongoing

    }

    fun rejectRide(rideId: Long) {
        serverCaller.rejectRide(rideId, ::onRideRejected, this)
    }

    fun onRideRejected() = presenter.onRideRejected()

    fun sendPaymentAndClearRide(payment: Double, rideId: Long?) {
        // Nothing is sent when there is no ride id
        rideId?.let {
            serverCaller.updateRideBalance(
                completeRideDetails = CompleteRideDetails(rideId = it, payment = payment),
                status = RideStatus.completed,
                callback = this,
                networkInteractor = this
            )
        }
    }


    /**
     * newStatus and price are not used. Persistence is cleared before the presenter is told, so it
     * already sees no ongoing ride.
     */
    override fun onRideBalanceUpdated(newStatus: RideStatus, price: Int) {
        driverPersistenceManager.ongoingRide = null
        driverPersistenceManager.discount = 0
        driverPersistenceManager.ongoingRideRouteOptions = Pair(null, null)
        presenter.onRideBalanceUpdated()
    }

    /**
     * The activity calls this in onCreate, after it has checked whether a stored request exists.
     */
    fun clearRequest() {
        driverPersistenceManager.incomingRequest = null
    }
}
