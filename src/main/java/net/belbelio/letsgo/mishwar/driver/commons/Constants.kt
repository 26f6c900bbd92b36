/*
 * Holds a location-resolution result code and fixed Khartoum coordinates.
 */
package net.belbelio.letsgo.mishwar.driver.commons

object Constants {
    val LOCATION_RESOLUTION_RESULT_CODE = 1
    object KHARTOUM_COORDS {
        val lat = 15.592791
        val lng = 32.534134
    }

}
