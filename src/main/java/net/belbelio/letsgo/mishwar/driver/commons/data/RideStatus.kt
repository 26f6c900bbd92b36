/*
 * Defines the ride lifecycle as ordered states, with a step to the following state and a mapping
 * to display string resources.
 */
package net.belbelio.letsgo.mishwar.driver.commons.data

import net.belbelio.letsgo.mishwar.driver.R

enum class RideStatus {
    pending,
    accepted,
    onTheWay,
    arrivedAtPickup,
    passengerOnBoard,
    arrivedAtDestination,
    completed,
    cancelled;

    /**
     * Advances one step in declaration order; completed and cancelled map to themselves, so
     * repeated calls stop there and never reach cancelled from another state.
     */
    fun nextRideStatus(): RideStatus {
        return when (this) {
            pending -> accepted
            accepted -> onTheWay
            onTheWay -> arrivedAtPickup
            arrivedAtPickup -> passengerOnBoard
            passengerOnBoard -> arrivedAtDestination
            arrivedAtDestination -> completed
            completed -> completed
            cancelled -> cancelled
        }
    }

    /**
     * Each state maps to its own string resource id.
     */
    fun toUiStringId() = when (this) {
        pending -> R.string.pending
        accepted -> R.string.accepted
        onTheWay -> R.string.on_the_way
        arrivedAtPickup -> R.string.arrived_at_pickup
        passengerOnBoard -> R.string.passenger_on_board
        arrivedAtDestination -> R.string.arrived_at_destination
        completed -> R.string.completed
        cancelled -> R.string.cancelled
    }


}
