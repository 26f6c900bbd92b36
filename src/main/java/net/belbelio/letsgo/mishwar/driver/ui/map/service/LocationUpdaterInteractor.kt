/*
 * Fetches the device location and reports the driver as active to the server, along with the FCM
 * token, the car type id and the ongoing ride id. The interactor passes itself as the network
 * callback target. When a presenter is set, a missing token reaches it as a connection error.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.service

import com.google.android.gms.maps.model.LatLng

import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.fcm.getFcmToken
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import net.belbelio.letsgo.mishwar.driver.network.NetworkPresenter
import net.belbelio.letsgo.mishwar.driver.ui.map.DeviceLocationManager
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManager

class LocationUpdaterInteractor(
    private val locationManager: DeviceLocationManager,
    private val serverCaller: ServerCaller,
    private val driverPersistence: DriverPersistenceManager
) : NetworkInteractor {
    override var presenter: NetworkPresenter? = null

    fun sendLocation() {
        // Without a token, the lambda returns early and nothing is sent. A null location is sent
        // as 0,0, and the absence of an ongoing ride is sent as -1.
        locationManager.getLocation { location: LatLng? ->
            serverCaller.setActive(
                getFcmToken() ?: run {
                    presenter?.onConnectionError()
                    return@getLocation
                },
                location ?: LatLng(0.0, 0.0),
                driverPersistence.currentCarType.id,
                driverPersistence.ongoingRide?.id ?: -1,
                this::onLocationSent,
                this
            )
        }
    }

    private fun onLocationSent() {

    }
}
