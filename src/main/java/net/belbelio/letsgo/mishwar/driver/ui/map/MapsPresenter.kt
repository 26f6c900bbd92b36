/*
 * Runs the driver's map screen. It reads the ongoing ride and the current car type from a
 * MapsInteractor and turns them into MapsActivity calls and UiState changes. setInteractor has to
 * be called before any other method, because interactor is lateinit and UiState is built lazily
 * from it. Driver actions such as advancing the status, taking payment, cancelling, hiding or
 * converting a ride are checked here against the ride's status, time or price. They are then
 * handed to the interactor, or run through makeNetworkCall with results shown back on the UI
 * context. Methods like onRideStatusChangedTo, onOngoingRideCleared and the error overrides are
 * the entry points for redrawing the screen after state changes.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import java.util.Date
import kotlin.properties.Delegates
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.withContext
import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.SwitchToOpenRideRequestDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.SwitchToOpenRideResponseDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.isInactive
import net.belbelio.letsgo.mishwar.driver.commons.makeNetworkCall
import net.belbelio.letsgo.mishwar.driver.network.NetworkPresenter
import net.belbelio.letsgo.mishwar.driver.network.oauth.BASIC_SUCCESS
import net.belbelio.letsgo.mishwar.driver.ui.map.balance.BalanceDto

class MapsPresenter(val view: MapsActivity) : NetworkPresenter(view) {

    /**
     * Assigning this immediately shows or hides the ride info panel through the observer. The
     * initial true does not call the view, because the observer only runs on assignment.
     */
    var uiStateShowingRideInfo by Delegates.observable(true) { _, _, newValue ->
        if (newValue) view.showRideInfo() else view.hideRideInfo()
    }

    private lateinit var interactor: MapsInteractor

    /**
     * Lazy so that it is created after setInteractor. Touching uiState before then fails on the
     * uninitialized interactor.
     */
    private val uiState: UiState by lazy {
        UiState(view, this, interactor)
    }

    /**
     * These getters read the interactor on every access, so they always reflect its current ride
     * and car type rather than a cached copy.
     */
    private val currentCarType
        get() = interactor.currentCarType

    val ongoingRide
        get() = interactor.ongoingRide

    val discount: Int get() = interactor.discount

    val routePolylineOptionsPair: Pair<PolylineOptions?, PolylineOptions?>
        get() = interactor.routePolylineOptions

    /**
     * With no ride, the active or inactive UI is chosen from the stored car type. With a ride, its
     * UI and map markers are restored instead.
     */
    fun onViewReady() {
        if (noOngoingRide()) {
            if (currentCarType.isInactive())
                disableActive()
            else
                setActive(currentCarType)
        } else { // has running ride
            showRideUiAndMarkersOnMap()
        }
    }

    fun onViewHasIntent(mapsIntent: MapsIntent) {
        if (mapsIntent == MapsIntent.fromNewRequest) {
            uiStateShowingRideInfo = true
        }
    }

    fun showRideUiAndMarkersOnMap() {
        // A ride without a status is cleared instead of being drawn, and the function returns the
        // clearing call's Unit.
        val status = ongoingRide?.status ?: return interactor.clearOngoingRide()

        // The flag tells UiState that the ride has no usable destination coordinates.
        uiState.setRideUi(status, ongoingRideDestLatLng == null)
        showMarkersOnMap()
    }

    private fun showMarkersOnMap() {
        val pickupLatLng = ongoingRide?.let {
            LatLng(it.pickupLat, it.pickupLng)
        }
        val destLatLng = ongoingRideDestLatLng

        // Nothing is drawn without a ride. The destination and either polyline may be null and are
        // passed through as they are.
        if (pickupLatLng != null) {
            view.showMarkersAndRoute(
                pickupLatLng,
                destLatLng,
                routePolylineOptionsPair
            )
        }
    }

    private val ongoingRideDestLatLng: LatLng?
        get() {
            // A destination exists only when both coordinates are present. If destLat is set but
            // destLng is null, the inner return exits the whole getter with null.
            return ongoingRide?.destLat?.let {
                LatLng(it, ongoingRide?.destLng ?: return null)
            }
        }

    fun onOngoingRideCleared() {

        if (currentCarType.isInactive())
            onStatusSetInactive()
        else
            onStatusSetActive(currentCarType)
    }

    fun updateOngoingRide() {

        // Milliseconds from now until the scheduled time. This is negative once that time has
        // passed, and null if there is no ride or no time.
        val timeLeftForRide = ongoingRide?.time?.time?.minus(Date().time)
        // the ride can only be advanced within 35 minutes of its scheduled time
        val timeIsEarlyForRide = !(timeLeftForRide != null && timeLeftForRide < 35 * 60 * 1000)

        // For example, a ride 40 minutes away gives 2,400,000 ms, which is not below 2,100,000, so
        // it is early. A ride already past its time gives a negative value and may advance. A
        // missing time also counts as early.
        if (timeIsEarlyForRide) {
            view.showTimeIsEarlyForRide()
            return
        }

        // Does nothing if the ride has no next status. Otherwise the update is requested and the
        // primary button shows a pending label with a no-op action.
        ongoingRide?.status
            ?.nextRideStatus()
            ?.let { nextStatus ->
                interactor.updateOngoingRideStatusTo(nextStatus)
                view.setPrimaryButtonState(view.getString(R.string.setting), {})
            }
    }

    fun updateRideBalance() {

        // Payment is accepted only between the price and the price plus 50. For a price of 100, 90
        // and 160 are rejected, while 100 through 150 pass. With no ride price, the lower bound
        // falls back to 10,000 but the upper check uses 0.
        view.getPayment { payment ->
            val price = ongoingRide?.price?.toDouble()
                ?: 10_000.0
            if (payment < price) {
                view.showPaymentLessThanRequiredPrice()
                return@getPayment
            }
            else if ((payment - 50f) > (ongoingRide?.price?.toDouble() ?: 0.0)) {
                view.showPayment50SdgGreaterThanRequiredPrice()
                return@getPayment
            }

            // The price is truncated to an integer before subtracting. A payment of 130 against a
            // price of 100 gives 30, which the driver must confirm, while an exact match is sent
            // straight away.
            val difference = payment - (price.toInt())
            if (difference == 0.0)
                sendPaymentAndClearRide(payment)
            else
                view.confirmPayment(difference.toInt(),
                    { sendPaymentAndClearRide(payment) })
        }
    }

    /**
     * The pending label stays on the primary button until later UI updates replace it.
     */
    internal fun sendPaymentAndClearRide(payment: Double) {
        interactor.completeOngoingRide(payment)

        view.setPrimaryButtonState(view.getString(R.string.setting), {})
    }

    fun noOngoingRide() = ongoingRide == null

    fun setActive(carTypeDto: CarTypeDto) {
        // The inactive UI is shown first and covers the time spent waiting for location access and
        // the server. The presenter itself is handed to interactor.setActive.
        onStatusSetInactive() // Show UI for intermediate time
        interactor.withLocationEnabled {
            interactor.setActive(carTypeDto, this)
            view.setPrimaryButtonState(view.getString(R.string.setting_active), {})
        }
    }

    fun onStatusSetActive(carTypeDto: CarTypeDto) {
        uiState.setActive(carTypeDto)
    }

    fun disableActive() {
        interactor.disableActive()
    }

    fun onStatusSetInactive() {
        uiState.setInactive()
    }

    /**
     * Fetches the car types. A selection dialog appears only when an optional type exists;
     * otherwise the main type is activated directly.
     */
    fun showCarSelectionDialogOrSetActive() {
        makeNetworkCall(
            actionBefore = {
                view.showProgressDialog(view.getString(R.string.loading))
            },
            actionAfter = {
                view.dismissProgressDialog()
            },
            actionOnError = {
                view.onConnectionError()
            },
            job = {
                val carTypesDto = interactor.serverCaller.getCarTypes()
                withContext(UI) {
                    if (carTypesDto.optionalCarType != null)
                        view.showSelectionDialog(carTypesDto.mainCarType, carTypesDto.optionalCarType)
                    else
                        setActive(carTypesDto.mainCarType)
                }
            })
    }

    fun setInteractor(interactor: MapsInteractor) {
        this.interactor = interactor
    }

    fun showLocationNotAvailable() {
        // Clears any transient UI state before showing the dialog, so the screen does not stay
        // stuck mid-action.
        uiState.resetUiFromTransient()
        view.showLocationNotAvailableDialog()
    }

    fun logout() {
        interactor.logout()
        onStatusSetInactive()
        view.navigateToLoginActivity()
    }

    fun buttonViewRideInfoClicked() {
        uiStateShowingRideInfo = !uiStateShowingRideInfo
    }

    fun onRideStatusChangedTo(status: RideStatus) {
        uiState.setRideUi(status, ongoingRideDestLatLng == null)
    }


    override fun unknownError() {
        uiState.resetUiFromTransient()
        view.onUnknownErrorOccurred()
    }

    override fun onConnectionError() {
        uiState.resetUiFromTransient()
        view.onConnectionError()
    }


    /**
     * Calling is blocked while the ride is only accepted. A ride without a phone number does
     * nothing.
     */
    fun buttonViewCallPassengerClicked() {

        if (ongoingRide?.status == RideStatus.accepted) {
            view.showCannotCallPassengerBeforeOnTheWayDialog()
            return
        }

        ongoingRide?.passengerPhone?.let {
            view.callNumber(it)
        }
    }

    fun buttonViewCancelRide() {

        // Cancellation is allowed only in the accepted, onTheWay and arrivedAtPickup statuses.
        // With no ride, the null status is not in the list, so cancelling is refused.
        if (rideCannotBeCancelled()) {
            view.showRideCannotBeCancelledDialog()
            return
        }

        view.startCancellationProcess()
    }

    fun getCancellationFees() {
        makeNetworkCall(
            actionBefore = {
                view.showProgressDialog(view.getString(R.string.loading))
            },
            actionAfter = {
                view.dismissProgressDialog()
            },
            actionOnError = {
                view.onConnectionError()
            },
            job = {
                val serverCaller = interactor.serverCaller
                val rideId = ongoingRide?.id ?: return@makeNetworkCall
                val cancellationFeesDto = serverCaller.getCancellationFees(rideId.toString())

                withContext(UI) {
                    view.showConfirmCancel(cancellationFeesDto.fees)
                }
            })
    }

    fun cancelRide() {

        // A reason is mandatory. The progress dialog stays up until onRideCancelled dismisses it
        // and clears the ride.
        view.cancellationDialogManager.showDialog(isMandatory = true) { reason ->
            view.showProgressDialog(
                view.getString(R.string.cancel_ride),
                view.getString(R.string.canceling)
            )

            interactor.cancelRide(
                onRideCanceled = ::onRideCancelled,
                reason = reason
            )
        }

    }

    fun convertToOpenRide() {

        makeNetworkCall(
            actionBefore = {
                view.showProgressDialog(view.getString(R.string.loading))
            },
            actionAfter = {
                view.dismissProgressDialog()
            },
            actionOnError = {
                view.onConnectionError()
            },
            job = {

                val requestDomain = ongoingRide ?: return@makeNetworkCall
                val id = requestDomain.id ?: return@makeNetworkCall
                val dto = SwitchToOpenRideRequestDto(id)
                Log.d("convertToOpenRide", dto.toString())

                val responseDto = interactor.serverCaller.convertToOpenRide(dto)

                withContext(UI) {
                    // Only success and the cannot-be-converted status get a response. Any other
                    // status leaves the UI unchanged, and the local ride type changes only on
                    // success.
                    when (responseDto.status) {
                        BASIC_SUCCESS -> {
                            interactor.changeRideTypeToOpen()
                            view.showRideConvertedSuccessfully()
                        }
                        SwitchToOpenRideResponseDto.RIDE_CANNOT_BE_CONVERTED_STATUS -> {
                            view.showRideCannotBeConvertedToOpenRide()
                        }
                    }
                }
            })


    }

    private fun rideCannotBeCancelled(): Boolean {
        val earlyStatuses = arrayOf(
            RideStatus.accepted,
            RideStatus.onTheWay,
            RideStatus.arrivedAtPickup
        )
        // Returns true for every status outside the early ones, including a null status when no
        // ride exists.
        return !(earlyStatuses.contains(ongoingRide?.status))
    }

    fun onRideCancelled() {
        view.dismissProgressDialog()
        // Clearing the ride lets the cleared-ride path redraw the active or inactive UI.
        interactor.clearOngoingRide()
    }

    fun onPassengerCancelledRide() {
        view.showPassengerCancelledRideDialog()
        interactor.clearOngoingRide()
    }

    fun showRidePrice() {
        view.showRidePrice()
    }

    fun hideCurrentRequest() {

        // Hiding is allowed with no ride, or while the ride is still accepted. Any later status
        // refuses.
        if (ongoingRide != null && ongoingRide?.status != RideStatus.accepted) {
            view.showRideCannotBeSetHidden()
            return
        }

        interactor.clearOngoingRide()
    }

    fun savePickupToDestRoutePolylineOptions(polylineOptions: PolylineOptions) {
        interactor.savePickupToDestRoutePolylineOptions(polylineOptions)
    }

    fun saveCurrentToPickupRoutePolylineOptions(polylineOptions: PolylineOptions) {
        interactor.saveCurrentToPickupRoutePolylineOptions(polylineOptions)
    }

    fun onOutdatedRideStatus(status: RideStatus) {
        // The UI is redrawn to the status passed in before the outdated-status message is shown.
        uiState.setRideUi(status, ongoingRideDestLatLng == null)
        view.showOutdatedRideStatus()
    }

    fun showNotesClicked() {
        // Notes, like the passenger's phone, stay unavailable while the status is accepted.
        if (ongoingRide?.status == RideStatus.accepted) {
            view.showNotesNotAvailableBeforeOnTheWayDialog()
        } else {
            view.showNotes()
        }
    }

    fun getDriverBalance(onBalanceLoaded: (BalanceDto) -> Unit) {
        // Only the balanceDto part of the interactor's result reaches the caller.
        interactor.getDriverBalance { onBalanceLoaded(it.balanceDto) }
    }

    fun checkNumberOfIncomingRides() {

        // No progress or error actions are passed, so this check runs without any visible loading
        // state.
        makeNetworkCall(
            job = {
                val requests = interactor.checkNumberOfIncomingRides()

                withContext(UI) {
                    // A positive count shows the badge with that number, and an empty list hides
                    // it.
                    if (requests.size > 0)
                        view.showIncomingRidesNotification(requests.size)
                    else
                        view.hideIncomingRidesNotification()
                }
            }
        )


    }

    fun rideCannotBeUpdatedYet(waitingDelay: Int) {
        // Resets the transient UI first, as the error handlers do, then shows how long the driver
        // must wait.
        uiState.resetUiFromTransient()
        view.rideCannotBeUpdatedYet(waitingDelay)
    }

}
