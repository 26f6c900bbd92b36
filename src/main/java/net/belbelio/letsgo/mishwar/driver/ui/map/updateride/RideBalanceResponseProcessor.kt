/*
 * Forwards the price from a ride-status reply to a balance callback, tagged with the RideStatus
 * given at construction.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.updateride

import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.network.BaseResponseProcessor
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import net.belbelio.letsgo.mishwar.driver.network.oauth.BASIC_SUCCESS
import net.belbelio.letsgo.mishwar.driver.ui.map.RideBalanceUpdateCallback
import retrofit2.Response

class RideBalanceResponseProcessor (
    networkInteractor: NetworkInteractor,
    private val callback: RideBalanceUpdateCallback,
    private val status: RideStatus) :
        BaseResponseProcessor<RideStatusResponse>(networkInteractor) {

    override fun onSuccess(response: Response<RideStatusResponse>) {
        // Any status other than BASIC_SUCCESS, or a null body, leaves the callback uncalled.
        if (response.body()?.status == BASIC_SUCCESS) {
            callback.onRideBalanceUpdated(status, response.body()?.price ?: 35)
        }
    }

}
