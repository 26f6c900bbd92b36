/*
 * Lets OkHttp retry a request the server rejected for authentication by refreshing tokens
 * synchronously. The new tokens are saved, and the original request is rebuilt with a Bearer
 * header.
 */
package net.belbelio.letsgo.mishwar.driver.network.oauth

import net.belbelio.letsgo.mishwar.driver.commons.Global
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class OAuthAuthenticator : Authenticator {

    override fun authenticate(route: Route?, response: Response?): Request? {

        // Returning null tells OkHttp to give up and deliver the rejected response as is.
        if (!Global.persistence.isLoggedIn) {
            return null
        }

        try {

            val result = Global.serverCaller.updateAccessTokenSync()

            val accessToken = result?.body()?.accessToken
            val refreshToken = result?.body()?.refreshToken
            // Both tokens must be present before anything is stored, so one token is never saved
            // without its partner.
            if (result != null && result.isSuccessful && accessToken != null && refreshToken != null) {
                Global.persistence.accessToken = accessToken
                Global.persistence.refreshToken = refreshToken

                return response?.request()?.newBuilder()
                    ?.header("Authorization", "Bearer $accessToken")
                    ?.build()
            }
        } catch (e: Exception) {
            // Token refresh failed; give up on re-authenticating this request
        }

        return null
    }
}
