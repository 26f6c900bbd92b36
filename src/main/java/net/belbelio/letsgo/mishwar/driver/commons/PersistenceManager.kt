/*
 * Declares the stored session state and a call to erase it: login flag, access and refresh tokens,
 * server base URL, cached username and driver identity.
 */
package net.belbelio.letsgo.mishwar.driver.commons

import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto

interface PersistenceManager {
    companion object {
        val NO_TOKEN = ""
    }
    var isLoggedIn: Boolean
    var accessToken: String
    var refreshToken: String
    var baseUrl: String
    var cachedLoggedInUsername: String
    var identity: DriverDto?
    fun deleteAll()
}
