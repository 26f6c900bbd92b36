/*
 * Keeps the driver map screen's current mode and redraws the view whenever that mode is assigned.
 * The public setters first store the car type, ride status or no-destination flag, then assign
 * uiStateMapMain. Its observable delegate calls setupMapMainUiState, which runs one of three setup
 * routines that read those stored fields. Because the routines read the fields synchronously, the
 * fields must be set before the assignment.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import kotlin.properties.Delegates

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.data.RideType
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.uiName

class UiState constructor(
    val view: MapsActivity,
    val presenter: MapsPresenter,
    val interactor: MapsInteractor
) {

    enum class UiStateMapMain {
        driverInactive, driverActive, rideOngoing
    }

    /**
     * Stays null until setActive or setInactive runs. While it is null, the active setup falls
     * back to the inactive UI.
     */
    private var carTypeDto: CarTypeDto? = null

    /**
     * The callback runs after every assignment, even when the new value equals the old one. The
     * initial value does not trigger it, so nothing is drawn until the first assignment.
     */
    var uiStateMapMain: UiStateMapMain by Delegates.observable(UiStateMapMain.driverInactive)
    { _, _, newValue ->
        setupMapMainUiState(newValue)
    }


    private fun setupMapMainUiState(uiState: UiStateMapMain) {
        when(uiState) {
            UiStateMapMain.driverInactive -> setUiStateToInactive()
            UiStateMapMain.driverActive -> setUiStateToActive()
            UiStateMapMain.rideOngoing -> setUiStateToRide()
        }
    }

    /**
     * Only setRideUi writes these two fields, and only setUiStateToRide reads them.
     */
    private var rideStatus: RideStatus = RideStatus.pending
    private var noDest = false


    private fun setUiStateToActive() {
        if (carTypeDto != null) {
            // When a ride is ongoing, the mode still becomes driverActive, but no view call is
            // made.
            if (presenter.noOngoingRide()) { // if we already have an ongoing ride do not proceed
                val carTypeUIName = carTypeDto!!.uiName


                view.setPrimaryButtonState(
                    view.getString(R.string.active) + " (" + carTypeUIName + ")",
                    view::showDisableActiveDialog
                )
                view.clearMap()
                view.hideRideActionsAndInfo()
                view.hideMapsSecondaryCameraControls()
                view.startSendingLocationPeriodically(carTypeDto!!)
                view.checkNumberOfIncomingRides()
            }
        } else {
            // Draws the inactive controls without changing uiStateMapMain, so the mode still reads
            // driverActive.
            setUiStateToInactive()
        }

    }

    private fun setUiStateToInactive() {
        view.setPrimaryButtonState(
            R.string.primary_button_inactive,
            presenter::showCarSelectionDialogOrSetActive
        )

        view.clearMap()
        view.hideRideActionsAndInfo()

        view.hideMapsSecondaryCameraControls()
        view.stopSendingLocation()
        view.checkNumberOfIncomingRides()
    }


    /**
     * Does nothing to the view and asks the interactor to clear the ride when the presenter has
     * none. For example, with onTheWay the navigate button is shown and the primary button
     * labelled "arrived at pickup" calls updateOngoingRide.
     */
    private fun setUiStateToRide() {
        presenter.ongoingRide?.let {
            view.showRideActionsAndInfo(it)
            view.showMapsSecondaryCameraControls(noDest)
            if (rideStatus == RideStatus.accepted) {
                view.hideNavigateButton()
            } else {
                view.showNavigateButton()
            }


            // The switch button appears only for a twoPointRide whose passenger is on board.
            if(presenter.ongoingRide?.rideType == RideType.twoPointRide
                && rideStatus == RideStatus.passengerOnBoard) {
                view.showSwitchToOpenRideButton()
            } else {
                view.hideSwitchToOpenRideButton()
            }


            // Location updates are flagged duringRide only when a car type has been stored.
            if (carTypeDto != null) {
                view.startSendingLocationPeriodically(carTypeDto!!, duringRide = true)
            }

            view.setDriverStatus(view.getString(rideStatus.toUiStringId()))
            view.hideIncomingRidesNotification()

            view.showBookingKey(presenter.ongoingRide?.bookingKey)

            // Each status wires the primary button to the step that follows it. Any status not
            // listed, such as the default pending, clears the ongoing ride.
            when (rideStatus) {
                RideStatus.accepted -> view.setPrimaryButtonState(
                    view.getString(R.string.set_on_the_way),
                    presenter::updateOngoingRide
                )
                RideStatus.onTheWay -> view.setPrimaryButtonState(
                    view.getString(R.string.set_arrived_at_pickup),
                    presenter::updateOngoingRide
                )
                RideStatus.arrivedAtPickup -> view.setPrimaryButtonState(
                    view.getString(R.string.set_passenger_on_board),
                    presenter::updateOngoingRide
                )
                RideStatus.passengerOnBoard -> view.setPrimaryButtonState(
                    view.getString(R.string.set_arrived_at_destination),
                    presenter::updateOngoingRide
                )
                RideStatus.arrivedAtDestination -> view.setPrimaryButtonState(
                    view.getString(R.string.set_completed),
                    presenter::updateOngoingRide
                )
                // Only openRide shows the price. The finish button settles the balance instead of
                // advancing the ride.
                RideStatus.completed -> {
                    presenter.uiStateShowingRideInfo = true
                    if(presenter.ongoingRide?.rideType == RideType.openRide) {
                        view.showRidePrice()
                    }
                    view.setPrimaryButtonState(
                        view.getString(R.string.finish),
                        presenter::updateRideBalance
                    )
                    view.showRideCompletedDialog()
                }

                else -> interactor.clearOngoingRide()
            }



        } ?: interactor.clearOngoingRide()

    }

    fun setActive(carTypeDto: CarTypeDto) {
        this.carTypeDto = carTypeDto
        uiStateMapMain = UiStateMapMain.driverActive
    }

    fun setInactive() {
        // Unlike setActive, this stores CarTypeDto.Inactive, not null, so a later
        // setUiStateToActive call does not fall back to the inactive UI.
        this.carTypeDto = CarTypeDto.Inactive
        uiStateMapMain = UiStateMapMain.driverInactive
    }

    /**
     * Both values are stored before the assignment because the observer reads them at once.
     */
    fun setRideUi(status: RideStatus, noDest: Boolean) {
        this.rideStatus = status
        this.noDest = noDest
        uiStateMapMain = UiStateMapMain.rideOngoing
    }

    /**
     * Redraws the current mode without assigning it, so the delegate's callback is bypassed.
     */
    fun resetUiFromTransient() {
        uiStateMapMain.run {setupMapMainUiState(this)}
    }


}
