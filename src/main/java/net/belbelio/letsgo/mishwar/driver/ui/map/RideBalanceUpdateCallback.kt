/*
 * Receives the new ride status and price after a ride's balance is updated.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus

interface RideBalanceUpdateCallback {
    fun onRideBalanceUpdated(newStatus: RideStatus, price: Int)
}
