/*
 * Declares the callbacks a login screen implements so the presenter can report invalid input,
 * login success, an outdated version and the cached username.
 */
package net.belbelio.letsgo.mishwar.driver.ui.login

import net.belbelio.letsgo.mishwar.driver.network.NetworkView

/**
 *
 * View contract
 *
 */
interface LoginView : NetworkView {

    fun login()

    fun invalidData(errorMessage: String)

    fun onLoggedInSuccessfully()

    fun showOutdatedVersion()

    fun showLoginLayout()

    fun showCachedLoggedInUsername(cachedLoggedInUsername: String)

    fun onUnauthenticated()

    fun showProgressBar()


}
