/*
 * Declares the four error callbacks that NetworkPresenter forwards to its view.
 */
package net.belbelio.letsgo.mishwar.driver.network

interface NetworkView {
    fun invalidRequest()
    fun onUnauthorized()
    fun onUnknownErrorOccurred()
    fun onConnectionError()
}
