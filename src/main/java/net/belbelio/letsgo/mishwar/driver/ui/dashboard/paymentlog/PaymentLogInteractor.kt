/*
 * Gives the presenter access to the stored driver identity and starts the payment log request
 * through the shared server caller. It passes itself as the NetworkInteractor, so the request's
 * callback can report errors back.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog

import net.belbelio.letsgo.mishwar.driver.commons.PersistenceManager
import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor

class PaymentLogInteractor(
    override val presenter: PaymentLogPresenter,
    private val persistenceManager: PersistenceManager,
    private val serverCaller: ServerCaller
) : NetworkInteractor {

    val driverIdentity: DriverDto?
        get() = persistenceManager.identity

    /**
     * The callback receives the parsed list only when a body with payments arrives.
     */
    fun getPaymentLog(onPaymentDataLoaded: (List<PaymentLogDto>) -> Unit) {
        serverCaller.getPaymentLog(onPaymentDataLoaded, this)
    }
}
