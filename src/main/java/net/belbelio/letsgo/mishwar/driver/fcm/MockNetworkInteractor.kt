/*
 * Implements NetworkInteractor with a null presenter and empty handlers, so every callback,
 * including the inherited onReplyWithoutData, does nothing.
 */
package net.belbelio.letsgo.mishwar.driver.fcm

import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import net.belbelio.letsgo.mishwar.driver.network.NetworkPresenter

class MockNetworkInteractor : NetworkInteractor {
    override val presenter: NetworkPresenter? = null
    override fun onUnauthorized() {}
    override fun invalidRequest() {}
    override fun onUnknownError() {}
    override fun onConnectionError() {}
}
