/*
 * Routes a successful recipient-info response to one of two callbacks based on its status, and
 * passes the interactor on to BaseResponseProcessor.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import net.belbelio.letsgo.mishwar.driver.network.BaseResponseProcessor
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor

import retrofit2.Response

class RecipientInfoProcessor(
        val onDataLoaded: (RecipientInfoDto) -> Unit,
        val onDriverNotFound: () -> Unit,
        val interactor: NetworkInteractor) : BaseResponseProcessor<RecipientInfoDto>(interactor) {

    override fun onSuccess(response: Response<RecipientInfoDto>) {
        // A null body gives a null status, which matches no branch, so no callback runs.
        when (response.body()?.status) {
            // The elvis return only guards this second body() read, which could otherwise be null.
            RecipientInfoDto.DRIVER_FOUND -> onDataLoaded(response.body() ?: return)
            RecipientInfoDto.DRIVER_NOT_FOUND -> onDriverNotFound()
        }
    }
}
