/*
 * Wraps one integer status, with companion constants 0, 1 and 2 for its values.
 */
package net.belbelio.letsgo.mishwar.driver.fcm.ridecancel

class StatusChangedEvent(
    val status: Int
) {
    companion object {
        const val ONLINE = 0
        const val OFFLINE = 1
        const val CONNECTING = 2
    }
}
