/*
 * Retrofit callback that hands a payment info body to the supplied lambda and reports transport
 * failures or empty replies to the NetworkInteractor.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentDataProcessor(val onPaymentDataLoaded: (paymentInfoDto: PaymentInfoDto) -> Unit, val interactor: NetworkInteractor) : Callback<PaymentInfoDto> {

    override fun onFailure(call: Call<PaymentInfoDto>?, t: Throwable?) {
        // Retrofit reports both network and conversion errors here.
        interactor.onConnectionError()
    }

    override fun onResponse(call: Call<PaymentInfoDto>?, response: Response<PaymentInfoDto>?) {
        // A missing response or null body goes to the interactor.
        onPaymentDataLoaded(response?.body() ?: return interactor.onReplyWithoutData(response?.code()))
    }
}
