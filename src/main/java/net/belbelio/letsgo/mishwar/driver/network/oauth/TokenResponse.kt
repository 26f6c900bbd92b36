/*
 * Gson maps the access_token and refresh_token JSON fields onto these nullable properties,
 * alongside the inherited base response fields.
 */
package net.belbelio.letsgo.mishwar.driver.network.oauth

import com.google.gson.annotations.SerializedName
import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

class TokenResponse : BasicResponse() {

    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("refresh_token")
    var refreshToken: String? = null

}
