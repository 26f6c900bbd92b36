package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import net.belbelio.letsgo.mishwar.driver.network.BaseResponseProcessor
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import net.belbelio.letsgo.mishwar.driver.network.oauth.BASIC_SUCCESS
import retrofit2.Response

class DashboardDataProcessor(
        val onDataLoaded: (DashboardDataDto) -> Unit,
        val interactor: NetworkInteractor)
    : BaseResponseProcessor<DashboardResponse>(interactor) {

    /**
     * The callback runs only when the body has status 0 and a non-null dataDto. Any other outcome
     * is an unknown error.
     */
    override fun onSuccess(response: Response<DashboardResponse>) {
        if (response.body()?.status == BASIC_SUCCESS){
            response.body()?.dataDto?.let {
                onDataLoaded.invoke(it)
                return
            }
        }
        interactor.onUnknownError()
    }
}
