/*
 * Lists the two ride kinds, twoPointRide and openRide.
 */
package net.belbelio.letsgo.mishwar.driver.commons.data

enum class RideType {
    twoPointRide, openRide
}
