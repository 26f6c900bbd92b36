/*
 * Acts as the Retrofit callback for token requests and turns each outcome into exactly one
 * LoginInteractor call. Transport failures go to onConnectionError, and every received response is
 * classified by the checks below.
 */
package net.belbelio.letsgo.mishwar.driver.network.oauth

import net.belbelio.letsgo.mishwar.driver.ui.login.LoginInteractor
import retrofit2.Callback
import retrofit2.Response

class TokenResponseProcessor(private val interactor: LoginInteractor) :
    Callback<TokenResponse> {

    companion object {
        const val OUTDATED_VERSION = 1
    }

    override fun onResponse(
        call: retrofit2.Call<TokenResponse>

        , response: Response<TokenResponse>
    ) {
        val accessToken = response.body()?.accessToken
        val refreshToken = response.body()?.refreshToken

        // The order of the checks matters. A 400 or 401 is treated as unauthorized before the body
        // status is read. A 200 whose body has status 1 reports an outdated version even when
        // tokens are present.
        if (response.code() == 401 || response.code() == 400) {
            interactor.onUnauthorized()
        } else if (response.body()?.status == OUTDATED_VERSION) {

            interactor.showOutdatedVersion()

        } else if (response.isSuccessful && accessToken != null) {
            interactor.onTokensReturned(accessToken, refreshToken)
        } else {
            interactor.onUnknownError()
        }

    }

    override fun onFailure(
        call: retrofit2.Call<TokenResponse>,
        t: Throwable
    ) {
        interactor.onConnectionError()
    }

}
