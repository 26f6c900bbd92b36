/*
 * Declares the driver state the map screen reads and writes: identity, ongoing ride and status,
 * discount, route polylines, pending request and car type.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.persistence

import com.google.android.gms.maps.model.PolylineOptions
import net.belbelio.letsgo.mishwar.driver.commons.data.IncomingRequestDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto

interface DriverPersistenceManager {
    var identity: DriverDto?
    var ongoingRide: RideDs?
    var discount: Int
    /**
     * A pair of nulls means no route is stored.
     */
    var ongoingRideRouteOptions: Pair<PolylineOptions?, PolylineOptions?>
    var incomingRequest: IncomingRequestDs?
    var ongoingRideStatus: OngoingRideStatus
    var currentCarType: CarTypeDto
}
