/*
 * Implements a Retrofit Callback that sorts each reply before a subclass sees it. For a successful
 * HTTP reply the body's status decides: 11 goes to invalidRequest, 12 to onUnknownError, 0 to 9 to
 * the subclass's onSuccess, and anything else to onUnknownError. Transport failures go to
 * onConnectionError unless a subclass overrides onFailure.
 */
package net.belbelio.letsgo.mishwar.driver.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class BaseResponseProcessor<T : BasicResponse>(private val interactor: NetworkInteractor) :
    Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        // An unsuccessful reply goes to onUnauthorized (401) or onUnknownError (any other code).
        if (response.isSuccessful) {
            when {
                response.body()?.status == 11 -> {
                    interactor.invalidRequest()
                    return
                }
                response.body()?.status == 12 -> {
                    interactor.onUnknownError()
                    return
                }
                // Only statuses 0 to 9 reach onSuccess; for example, status 10, or a null body
                // whose status is null, falls to the else branch.
                response.body()?.status in 0..9 -> {
                    onSuccess(response)
                }
                else -> {
                    interactor.onUnknownError()
                }
            }
        } else {
            interactor.onReplyWithoutData(response.code())
        }
    }

    abstract fun onSuccess(response: Response<T>)

    /**
     * BasicResponseProcessor overrides this, so its connection failures skip the interactor.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        interactor.onConnectionError()
    }
}
