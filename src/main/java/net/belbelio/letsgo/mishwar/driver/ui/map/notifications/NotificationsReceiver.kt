/*
 * Forwards ride notifications (passenger cancellation, destination change, open-ride price change)
 * to MapsInteractor, one call per event, adding no logic.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.notifications

import net.belbelio.letsgo.mishwar.driver.ui.map.MapsInteractor

class NotificationsReceiver(val interactor: MapsInteractor) {

    fun onPassengerCancelledRide() = interactor.onPassengerCancelledRide()

    fun  onRideDestinationChanged() = interactor.onRideDestinationChanged()

    fun onOpenRidePriceChanged() = interactor.onOpenRidePriceChanged()
}
