package net.belbelio.letsgo.mishwar.driver.network

/**
 * Each default forwards to the presenter; with a null presenter every call does nothing.
 */
interface NetworkInteractor {
    val presenter: NetworkPresenter?
    fun onUnauthorized() {
        presenter?.onUnauthorized()
    }
    fun invalidRequest() {
        presenter?.invalidRequest()
    }
    fun onUnknownError() {
        presenter?.unknownError()
    }
    fun onConnectionError() {
        presenter?.onConnectionError()
    }
}
