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
    /**
     * A reply without the data asked for: a 401 goes to onUnauthorized, any other to onUnknownError.
     */
    fun onReplyWithoutData(code: Int?) {
        if (code == 401) onUnauthorized() else onUnknownError()
    }
}
