/*
 * Gson-mapped recipient record whose name, image URL and id are all nullable, plus the status
 * codes that the processor checks.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import com.google.gson.annotations.SerializedName

import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

class RecipientInfoDto(@SerializedName("full_name")
                       val fullName: String? = null,

                       @SerializedName("image_url")
                       val imageUrl: String? = null,

                       @SerializedName("id")
                       val id: Long? = null) : BasicResponse() {

    /**
     * Compared against the inherited status field; any other value triggers neither processor
     * callback.
     */
    companion object {

        const val DRIVER_FOUND = 0

        const val DRIVER_NOT_FOUND = 2

    }
}
