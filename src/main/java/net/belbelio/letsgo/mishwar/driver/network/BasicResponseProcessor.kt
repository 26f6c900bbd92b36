/*
 * Passes an accepted reply's body to successCallBack, and calls onFailureCallback instead for a
 * null body or a failed call.
 */
package net.belbelio.letsgo.mishwar.driver.network

import retrofit2.Call
import retrofit2.Response

class BasicResponseProcessor(
    private val successCallBack: (BasicResponse) -> Unit,
    private val onFailureCallback: () -> Unit,
    networkInteractor: NetworkInteractor
) : BaseResponseProcessor<BasicResponse>(networkInteractor) {
    override fun onSuccess(response: Response<BasicResponse>) {
        // A null body calls onFailureCallback and returns without calling successCallBack.
        successCallBack(response.body() ?: return onFailureCallback())
    }

    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
        onFailureCallback()
    }
}
