/*
 * Routes a ride-status reply by its status code to MapsInteractor: success confirms the requested
 * status, 1 reports the server's current status, and WAIT_STATUS reports how long to wait.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.updateride

import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.network.BaseResponseProcessor
import net.belbelio.letsgo.mishwar.driver.network.oauth.BASIC_SUCCESS
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsInteractor
import retrofit2.Response

class RideStatusResponseProcessor (
        private val mapsInteractor: MapsInteractor,
        private val status: RideStatus) : BaseResponseProcessor<RideStatusResponse>(mapsInteractor) {
    override fun onSuccess(response: Response<RideStatusResponse>) {
        // A null body or any other code matches no branch, so nothing happens.
        when (response.body()?.status) {
            BASIC_SUCCESS -> mapsInteractor.onRideStatusUpdated(status, response.body()?.price ?: 35)
            1 -> {
                val statusString = response.body()?.rideStatus ?: "onTheWay"
                // valueOf throws if the name matches no RideStatus constant.
                val rideStatus = RideStatus.valueOf(statusString)
                mapsInteractor.onOutdatedRideStatus(rideStatus, response.body()?.price ?: 35)
            }
            RideStatusResponse.WAIT_STATUS -> {
                // A missing waitingSeconds falls back to 5.
                val waitingSeconds = response.body()?.waitingSeconds ?: 5
                mapsInteractor.rideCannotBeUpdatedYet(waitingSeconds)
            }
        }
    }
}
