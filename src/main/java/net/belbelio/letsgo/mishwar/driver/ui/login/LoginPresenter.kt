/*
 * Validates login input and relays calls between the login view and its interactor: input goes
 * through login to the interactor, and results come back through the other methods to the view.
 * setInteractor must run before login or onViewLoaded, because the interactor is lateinit.
 */
package net.belbelio.letsgo.mishwar.driver.ui.login

import net.belbelio.letsgo.mishwar.driver.network.NetworkPresenter

class LoginPresenter(private val view: LoginView) : NetworkPresenter(view) {

    private lateinit var interactor: LoginInteractor

    companion object {
        const val emptyFieldsMessage = "No Field can be empty"
        const val invalidEmailMessage = "Invalid Email"
    }

    fun setInteractor(interactor: LoginInteractor) {
        this.interactor = interactor
    }

    /**
     *
     * Reports invalid input to the view, otherwise logs in with the trimmed lower-case email
     *
     */
    fun login(email: String, password: String, versionCode: Int) {

        if (password.isEmpty() || email.isEmpty()) {
            view.invalidData(emptyFieldsMessage)
            return
        }

        if (!isEmailValid(email)) {
            view.invalidData(invalidEmailMessage)
            return
        }

        // Trimming happens only after both checks, so validation sees the raw text.
        val trimmedLowerCaseEmail = email.trim().toLowerCase()
        interactor.login(trimmedLowerCaseEmail, password, versionCode)
    }

    /**
     * Checks only that "@" and "." appear somewhere, so "a.b@c" passes and "a@b" fails.
     */
    private fun isEmailValid(emailText: String) = "@" in emailText && "." in emailText

    fun onLoggedInSuccessfully() {
        view.onLoggedInSuccessfully()
    }

    fun onViewLoaded() {
        interactor.onViewLoaded()
    }

    fun showOutdatedVersion() {
        view.showLoginLayout()
        view.showOutdatedVersion()
    }

    fun showCachedLoggedInUsername(cachedLoggedInUsername: String) {
        view.showCachedLoggedInUsername(cachedLoggedInUsername)
    }

}
