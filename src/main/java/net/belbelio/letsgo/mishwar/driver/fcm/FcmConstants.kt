/*
 * Holds the push topic name and the string codes that tell kinds of incoming push messages apart.
 */
package net.belbelio.letsgo.mishwar.driver.fcm

object FcmConstants {

    val DRIVERS_TOPIC="drivers"
    const val NEW_REQUEST = "0"
    const val PASSENGER_CANCELLED = "1"
    const val OPEN_RIDE_DEST_CHANGED = "4"
    const val SET_ACTIVE = "6"
    const val OPEN_RIDE_PRICE = "5"
    const val BASE_URL_CHANGED = "10"
    const val LOGOUT = "11"
    const val BROADCAST_MESSAGE = "20"
}
