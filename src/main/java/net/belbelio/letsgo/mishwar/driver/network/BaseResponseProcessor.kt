package net.belbelio.letsgo.mishwar.driver.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Maps each reply to exactly one interactor path based on HTTP code and body status.
 */
abstract class BaseResponseProcessor<T : BasicResponse>(private val interactor: NetworkInteractor) :
    Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        // 401 is never a successful response, so it is checked first
        if (response.code() == 401) {
            interactor.onUnauthorized()
        }
        // A 401 reply is not successful, so after onUnauthorized nothing else runs; any other
        // unsuccessful reply is an unknown error.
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
                // A null body gives a null status, which fails this range test and falls through
                // to unknown error.
                response.body()?.status in 0..9 -> {
                    onSuccess(response)
                }
                else -> {
                    // Also covers the default status of -1, for example when the server omits the
                    // field.
                    interactor.onUnknownError()
                }
            }
        } else if (response.code() != 401) {
            interactor.onUnknownError()
        }
    }

    abstract fun onSuccess(response: Response<T>)

    override fun onFailure(call: Call<T>, t: Throwable) {
        interactor.onConnectionError()
    }
}
