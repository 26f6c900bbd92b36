/*
 * Turns a successful login response into an interactor callback, passing the possibly null
 * driverDto only when the body's status equals BASIC_SUCCESS; otherwise this method does nothing.
 */
package net.belbelio.letsgo.mishwar.driver.ui.login

import net.belbelio.letsgo.mishwar.driver.network.BaseResponseProcessor

import net.belbelio.letsgo.mishwar.driver.network.oauth.BASIC_SUCCESS
import retrofit2.Response

class LoginResponseProcessor(private val loginInteractor: LoginInteractor) : BaseResponseProcessor<LoginResponse>(loginInteractor) {

    override fun onSuccess(response: Response<LoginResponse>) {
        if (response.body()?.status == BASIC_SUCCESS) {
            loginInteractor.onLoggedInSuccessfully(response.body()?.driverDto)
        }
    }

}
