/*
 * Adds the stored access token as the Authorization header to every outgoing request while logged
 * in, except the driver token request itself; otherwise it forwards the request unchanged.
 */
package net.belbelio.letsgo.mishwar.driver.network.oauth

import net.belbelio.letsgo.mishwar.driver.commons.Global
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        // The token path is excluded so requests to the token endpoint never carry the current
        // access token.
        if (Global.persistence.isLoggedIn && request.url().encodedPath() != "/oauth/token/driver") {

            return chain.proceed(addAccessToken(request.newBuilder()))
        }

        return chain.proceed(request)
    }

    private fun addAccessToken(builder: Request.Builder): Request {
        builder.header("Authorization", Global.persistence.accessToken)
        return builder.build()
    }
}
