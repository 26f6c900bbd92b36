/*
 * Runs the driver login sequence. login clears the logged-in flag and asks the server caller for a
 * token, passing itself along. onTokensReturned saves both tokens and asks the server to log
 * in with the device's FCM token. onLoggedInSuccessfully saves the driver's identity and resets
 * ride state before telling the presenter. Each network step needs an FCM token and reports a
 * connection error when none is available.
 */
package net.belbelio.letsgo.mishwar.driver.ui.login

import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.PersistenceManager
import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.fcm.getFcmToken
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManager
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.OngoingRideStatus

class LoginInteractor(override val presenter: LoginPresenter,
                      private val persistence: PersistenceManager,
                      private val driverPersistenceManager: DriverPersistenceManager,
                      private val serverCaller: ServerCaller) : NetworkInteractor {
    fun login(email: String, password: String, versionCode: Int) {
        // Cleared first so a failed attempt does not leave an earlier logged-in flag set.
        persistence.isLoggedIn = false
        if (getFcmToken() != null) {
            Global.serverCaller.getToken(email, password, this, versionCode)
        } else {
            presenter.onConnectionError()
        }
    }

    fun onTokensReturned(accessToken: String, refreshToken: String?) {
        val fcmToken = getFcmToken()
        if (fcmToken != null) {
            // The flag is set as soon as the token is stored, before the server login call
            // completes.
            persistence.isLoggedIn = true
            persistence.accessToken = accessToken
            persistence.refreshToken = refreshToken ?: ""
            serverCaller.login(fcmToken, this)
        } else {
            presenter.onConnectionError()
        }
    }

    fun onLoggedInSuccessfully(driverDto: DriverDto?) {
        persistence.identity = driverDto
        // A fresh login always starts with an inactive car type and no ongoing ride, whatever the
        // previous session stored.
        driverPersistenceManager.currentCarType = CarTypeDto.Inactive
        driverPersistenceManager.ongoingRideStatus = OngoingRideStatus.noRide
        // A null DTO stores an empty username, which onViewLoaded treats as nothing to fill in.
        persistence.cachedLoggedInUsername = driverDto?.email ?: ""
        presenter.onLoggedInSuccessfully()
    }

    fun onViewLoaded() {
        // A saved logged-in flag skips the form entirely. Otherwise a non-empty cached username is
        // passed on to fill in the email field.
        if (Global.persistence.isLoggedIn) {
            presenter.onLoggedInSuccessfully()
        } else if (persistence.cachedLoggedInUsername.isNotEmpty()) {
            presenter.showCachedLoggedInUsername(persistence.cachedLoggedInUsername)
        }
    }

    fun showOutdatedVersion() {
        presenter.showOutdatedVersion()
    }
}
