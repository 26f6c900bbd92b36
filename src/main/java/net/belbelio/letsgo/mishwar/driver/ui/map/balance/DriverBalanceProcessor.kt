package net.belbelio.letsgo.mishwar.driver.ui.map.balance

import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback that hands a parsed balance reply to onBalanceLoaded.
 */
class DriverBalanceProcessor(val onBalanceLoaded: (BalanceResponse) -> Unit,
                             val interactor: NetworkInteractor) : Callback<BalanceResponse> {
    override fun onFailure(call: Call<BalanceResponse>?, t: Throwable?) {
        interactor.onConnectionError()
    }

    override fun onResponse(call: Call<BalanceResponse>?, response: Response<BalanceResponse>?) {
        // A null response or empty body (for example an error status) goes to the interactor
        // instead.
        response?.body()?.apply { onBalanceLoaded(this) } ?: interactor.onReplyWithoutData(response?.code())
    }

}
