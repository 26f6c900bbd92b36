/*
 * Forwards each of four error callbacks to the matching NetworkView method; only unknownError and
 * onConnectionError are open to override.
 */
package net.belbelio.letsgo.mishwar.driver.network

open class NetworkPresenter(private val view: NetworkView) {

    fun onUnauthorized() {
        view.onUnauthorized()
    }

    fun invalidRequest() {
        view.invalidRequest()
    }

    open fun unknownError() {
        view.onUnknownErrorOccurred()
    }

    open fun onConnectionError() {
        view.onConnectionError()
    }
}
