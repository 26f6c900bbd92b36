/*
 * Builds the single Retrofit ServerAPI client on first use. Requests pass through BASIC logging
 * and AuthInterceptor, and OAuthAuthenticator is registered for OkHttp authentication challenges.
 */
package net.belbelio.letsgo.mishwar.driver.commons

import net.belbelio.letsgo.mishwar.driver.network.oauth.AuthInterceptor
import net.belbelio.letsgo.mishwar.driver.network.oauth.OAuthAuthenticator

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitServer {
    val client: ServerAPI by lazy {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        val httpClient = OkHttpClient.Builder()
        httpClient
            .addInterceptor(loggingInterceptor)
            .addInterceptor(AuthInterceptor())
            .authenticator(OAuthAuthenticator())
        // The base URL is read once, when the lazy block first runs. A later change to the stored
        // baseUrl does not reach this client.
        val builder = Retrofit.Builder()
            .baseUrl(Global.persistence.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
        val retrofit = builder.client(httpClient.build()).build()
        retrofit.create(ServerAPI::class.java)
    }
}
