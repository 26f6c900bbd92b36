/*
 * Holds the reply's "status" value; the default -1 fails BaseResponseProcessor's 0..9 success
 * check.
 */
package net.belbelio.letsgo.mishwar.driver.network

import com.google.gson.annotations.SerializedName

open class BasicResponse(
    @SerializedName("status")
    var status: Int = -1
)
