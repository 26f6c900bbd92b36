/*
 * Whether the driver has a ride in progress; persisted by name.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.persistence

enum class OngoingRideStatus {
    noRide, ongoing
}
