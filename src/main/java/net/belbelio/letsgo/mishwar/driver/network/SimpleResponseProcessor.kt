/*
 * Runs a no-argument callback when BaseResponseProcessor accepts a reply, ignoring the body; other
 * outcomes reach the interactor.
 */
package net.belbelio.letsgo.mishwar.driver.network

import retrofit2.Response

class SimpleResponseProcessor(
    val successCallBack: () -> Unit,
    networkInteractor: NetworkInteractor
) : BaseResponseProcessor<BasicResponse>(networkInteractor) {
    override fun onSuccess(response: Response<BasicResponse>) {
        successCallBack()
    }
}
