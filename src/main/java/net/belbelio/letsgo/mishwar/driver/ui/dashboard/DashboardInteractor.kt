/*
 * Bridges the dashboard presenter to storage and the network: the driver identity is read from
 * PersistenceManager, and each request is handed straight to ServerCaller along with the caller's
 * callbacks, with nothing cached or transformed here.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import net.belbelio.letsgo.mishwar.driver.commons.PersistenceManager
import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto
import net.belbelio.letsgo.mishwar.driver.network.BasicResponse
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor

class DashboardInteractor(
        override val presenter: DashboardPresenter,
        private val persistenceManager: PersistenceManager,
        private val serverCaller: ServerCaller
) : NetworkInteractor {

    fun getDriverIdentity(): DriverDto? {
        return persistenceManager.identity
    }

    /**
     * Passing this as the NetworkInteractor sends failures of the load to this class and its
     * presenter; getPaymentInfo does the same.
     */
    fun loadDashboardData(onDataLoaded: (DashboardDataDto) -> Unit) {
        serverCaller.loadDashboardData(onDataLoaded, this )
    }

    fun getPaymentInfo(
            driverPaymentInfo: DriverPaymentInfo,
            onPaymentDataLoaded: (PaymentInfoDto) -> Unit
    ) {
        serverCaller.loadPaymentData(driverPaymentInfo, onPaymentDataLoaded, this)
    }

    /**
     * Unlike the two loads above, errors here go to the NetworkInteractor argument rather than
     * this instance, and onFailure is a separate callback.
     */
    fun transferBalance(
            transferBalanceRequest: TransferBalanceRequest,
            onSuccess: (BasicResponse) -> Unit,
            onFailure: () -> Unit,
            networkInteractor: NetworkInteractor
    ) {
        serverCaller.transferDriverBalance(transferBalanceRequest, onSuccess, onFailure, networkInteractor)
    }

    fun getRecipientInfo(
            phone: String,
            onSuccess: (RecipientInfoDto) -> Unit,
            onDriverNotFound: () -> Unit,
            networkInteractor: NetworkInteractor
    ) {
        serverCaller.getRecipientInfo(phone, onSuccess, onDriverNotFound, networkInteractor)
    }
}
