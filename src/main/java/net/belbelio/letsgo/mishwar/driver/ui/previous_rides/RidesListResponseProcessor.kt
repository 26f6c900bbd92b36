/*
 * Handles a successful HTTP reply for the previous-rides request. When the body status is
 * BASIC_SUCCESS, it passes the ride list to the interactor.
 */
package net.belbelio.letsgo.mishwar.driver.ui.previous_rides

import net.belbelio.letsgo.mishwar.driver.network.BaseResponseProcessor

import net.belbelio.letsgo.mishwar.driver.network.oauth.BASIC_SUCCESS
import retrofit2.Response

class RidesListResponseProcessor(val interactor: PreviousRidesInteractor) :
    BaseResponseProcessor<RidesListResponse>(interactor) {

    override fun onSuccess(response: Response<RidesListResponse>) {
        // A null body or any status other than BASIC_SUCCESS matches no branch, so this method
        // calls nothing on the interactor.
        when (response.body()?.status) {
            BASIC_SUCCESS -> {
                // If the body or rideList turns out null here, onUnknownError is called instead.
                response.body()?.rideList?.let { interactor.onRidesListReceived(it) }
                    ?: interactor.onUnknownError()
            }
        }
    }
}
