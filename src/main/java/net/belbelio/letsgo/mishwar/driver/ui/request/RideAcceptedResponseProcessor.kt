/*
 * Reads a successful accept-ride response by its body status: 0 calls onRideAccepted and 1 calls
 * onRideCannotBeAccepted. Any other status calls neither callback.
 */
package net.belbelio.letsgo.mishwar.driver.ui.request

import net.belbelio.letsgo.mishwar.driver.network.BaseResponseProcessor
import net.belbelio.letsgo.mishwar.driver.network.BasicResponse
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor

import retrofit2.Response

class RideAcceptedResponseProcessor(
    private val onRideAccepted: () -> Unit,
    private val onRideCannotBeAccepted: () -> Unit,
    networkInteractor: NetworkInteractor
) :
    BaseResponseProcessor<BasicResponse>(networkInteractor) {

    override fun onSuccess(response: Response<BasicResponse>) {
        // A null body gives a null status, which matches no branch.
        when (response.body()?.status) {
            DriverAcceptRide.ACCEPTED_SUCCESSFULLY -> onRideAccepted()
            DriverAcceptRide.REQUEST_ALREADY_ACCEPTED -> onRideCannotBeAccepted()
        }
    }

}
