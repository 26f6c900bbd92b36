/*
 * Acts as the Retrofit callback for the payment log request. A transport failure is routed to the
 * interactor's onConnectionError, and a successful payments list goes to the supplied callback.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog

import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentLogProcessor(
    val onPaymentDataLoaded: (List<PaymentLogDto>) -> Unit,
    val interactor: NetworkInteractor
) : Callback<PaymentLogResponse> {
    override fun onFailure(call: Call<PaymentLogResponse>?, t: Throwable?) {
        interactor.onConnectionError()
    }

    override fun onResponse(
        call: Call<PaymentLogResponse>?,
        response: Response<PaymentLogResponse>?
    ) {
        // If the body or its payments list is null, the interactor hears of it.
        response?.body()?.payments?.let(onPaymentDataLoaded) ?: interactor.onReplyWithoutData(response?.code())
    }
}
