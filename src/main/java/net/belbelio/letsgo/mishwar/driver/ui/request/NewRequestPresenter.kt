/*
 * Drives the screen for one incoming ride request. onViewReady stores the ride, fills the view and
 * starts a PeriodicTimer that asks for the device location until one arrives. The driver's accept
 * or reject goes to the server, and the single uiState property gates the work: accept, reject,
 * tick and finish events act only while it is pending. onViewReady must run before anything that
 * reads ride, and interactor must be assigned first. Payment for an ongoing completed ride is
 * checked on start and after errors, validated against the stored price, then passed to the
 * interactor.
 */
package net.belbelio.letsgo.mishwar.driver.ui.request

import com.google.android.gms.maps.model.LatLng
import kotlin.properties.Delegates
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.withContext
import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.makeNetworkCall
import net.belbelio.letsgo.mishwar.driver.network.NetworkPresenter
import net.belbelio.letsgo.mishwar.driver.ui.map.DeviceLocationManager
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp

class NewRequestPresenter(
        private val view: NewRequestActivity,
        private val locationManager: DeviceLocationManager,
        private val driverPersistence: DriverPersistenceManagerImp) : NetworkPresenter(view) {

    private var discount: Int = 0

    lateinit var ride: RideDs

    enum class UiState {
        pending,
        waitingForAccepting,
        waitingForRejecting,

        accepted,
        rejected,
        timedOut,
    }

    lateinit var interactor: NewRequestInteractor

    /**
     * Observable calls back on every assignment, even one to the same value, so each write pushes
     * the matching screen state to the view.
     */
    private var uiState: UiState by Delegates.observable(UiState.pending) { property, oldValue, newValue ->
        when (newValue) {
            UiState.pending -> view.setRidePending()
            UiState.waitingForAccepting -> view.setWaitingForAccepting()
            UiState.waitingForRejecting -> view.setWaitingForRejecting()
            UiState.accepted -> view.setRideAccepted()
            UiState.rejected -> view.setRideRejected()
            UiState.timedOut -> view.setRideTimedOut()
        }
    }

    fun onViewReady(ride: RideDs, now: Boolean, discount: Int) {
        this.ride = ride
        this.discount = discount
        view.loadRideData(ride, now, discount)
        view.keepScreenOn()

        locationTimer.start()

        checkPreviousRidePayment()
    }

    /**
     * Property initializers run at construction, so the timer exists before onViewReady starts it.
     */
    private val locationTimer = PeriodicTimer(this::checkLocation, 1000L)
    fun checkPreviousRidePayment() {
        // A completed ongoing ride opens the payment dialog; if its price is null, the elvis
        // returns early and reports a zero balance to the interactor instead.
        if (driverPersistence.ongoingRide?.status == RideStatus.completed) {
            view.showRidePaymentDialog(
                    driverPersistence.ongoingRide?.price
                            ?: return interactor.onRideBalanceUpdated(RideStatus.completed, 0),
                    driverPersistence.discount
            )
        }
    }

    fun driverAccepted() {
        interactor.clearRequest()
        // clearRequest runs even when this guard returns, so a repeated tap still clears the
        // request but sends no second call.
        if (uiState != UiState.pending) return
        // actionAfter reverts to pending only while still waitingForAccepting, so an accepted
        // state set inside the job is kept; a null ride id ends the job without a server call.
        makeNetworkCall(
                actionBefore = {
                    uiState = UiState.waitingForAccepting
                    view.showProgressDialog()
                },

                actionAfter = {
                    if (uiState == UiState.waitingForAccepting) uiState = UiState.pending
                    view.dismissProgressDialog()
                }, actionOnError = {
            view.onConnectionError()
        },

                job = {
                    val response = ServerCaller().acceptRide(ride.id ?: return@makeNetworkCall)
                    withContext(UI) {

                        // Only ACCEPTED_SUCCESSFULLY notifies the interactor and marks the ride
                        // accepted; every other status shows the same dialog and leaves the state
                        // to revert to pending.
                        when (response.status) {
                            DriverAcceptRide.ACCEPTED_SUCCESSFULLY -> {
                                interactor.onRideAccepted(ride, discount)
                                onRideAccepted()
                            }
                            DriverAcceptRide.REQUEST_ALREADY_ACCEPTED -> {
                                onRideCannotBeAccepted()
                            }
                            else -> {
                                onRideCannotBeAccepted()
                            }
                        }
                    }


                }
        )
    }

    fun driverRejected() {
        interactor.clearRequest()
        if (uiState != UiState.pending) return
        // The reject response is not inspected: any call that returns marks the ride rejected.
        makeNetworkCall(
                actionBefore = {
                    uiState = UiState.waitingForRejecting
                    view.showProgressDialog()
                },

                actionAfter = {
                    if (uiState == UiState.waitingForRejecting) uiState = UiState.pending
                    view.dismissProgressDialog()
                }, actionOnError = {
            view.onConnectionError()
        },

                job = {
                    ServerCaller().rejectRide(ride.id ?: return@makeNetworkCall)

                    withContext(UI) {
                        onRideRejected()
                    }
                }
        )
    }

    fun onTimerTick(units: Int) {
        if (uiState != UiState.pending) return
        view.setProgressBar(units)
    }

    /**
     * A ride already accepted or rejected cannot be turned into a timeout.
     */
    fun onTimerFinish() {
        interactor.clearRequest()
        if (uiState != UiState.pending) return
        uiState = UiState.timedOut
    }

    fun onRideAccepted() {
        uiState = UiState.accepted
    }

    fun onRideRejected() {
        uiState = UiState.rejected
    }

    fun postPayment(payment: Double) {
        // With no stored price the floor is 10,000, so smaller payments are refused.
        val price = driverPersistence.ongoingRide?.price?.toDouble() ?: 10_000.0
        if (payment < price) {
            view.showPaymentLessThanRequiredPrice()
            return
        }

        // With price 200: payment 260 gives 210 > 200 and is refused; payment 240 gives 190,
        // passes, and leaves 40 to pay back.
        if ((payment - 50) > (driverPersistence.ongoingRide?.price?.toDouble()
                        ?: 0.0)) {
            view.showPayment50SdgGreaterThanRequiredPrice()
            return
        }
        // any overpayment within the tolerance has to be confirmed as change before sending
        val amountToBePaidBack = payment - (driverPersistence.ongoingRide?.price
                ?: 10_000).toDouble()
        if (amountToBePaidBack == 0.0) {

            sendPaymentAndClearRide(payment)
        } else {
            // toInt truncates, so change of 40.7 is shown as 40.
            view.confirmPayment(amountToBePaidBack.toInt(), onPaymentConfirmed = {
                sendPaymentAndClearRide(payment)
            })

        }
    }

    private fun sendPaymentAndClearRide(payment: Double) {

        view.showProgressDialog()
        interactor.sendPaymentAndClearRide(payment, driverPersistence.ongoingRide?.id)
    }

    fun onRideCannotBeAccepted() {
        view.showRideCannotBeAcceptedDialog()
    }


    /**
     * Re-running the payment check after a failure brings the payment dialog back for a completed
     * ride.
     */
    override fun unknownError() {
        view.onUnknownErrorOccurred()
        view.dismissProgressDialog()
        checkPreviousRidePayment()
    }

    override fun onConnectionError() {
        view.onConnectionError()
        view.dismissProgressDialog()
        checkPreviousRidePayment()
    }

    fun onRideBalanceUpdated() {
        view.dismissProgressDialog()
    }

    fun onError() {
        // Going back to pending lets the driver accept or reject again.
        uiState = UiState.pending
    }

    /**
     * The first non-null location stops the timer, so the distance to pickup is shown once.
     */
    private fun checkLocation() {
        locationManager.getLocation {
            if (it != null) {
                locationTimer.stop()
                view.showDistance(LatLng(ride.pickupLat, ride.pickupLng), it)
            }
        }

    }
}
