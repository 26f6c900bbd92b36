/*
 * Status codes a ride-accept response body can carry, matched by RideAcceptedResponseProcessor.
 */
package net.belbelio.letsgo.mishwar.driver.ui.request

object DriverAcceptRide {
    const val ACCEPTED_SUCCESSFULLY = 0
    const val REQUEST_ALREADY_ACCEPTED = 1
}
