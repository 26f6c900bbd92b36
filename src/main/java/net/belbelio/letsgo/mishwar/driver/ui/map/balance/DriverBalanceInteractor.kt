/*
 * Sits between DriverBalancePresenter and the data sources. It reads the stored driver identity
 * from PersistenceManager and forwards balance requests to ServerCaller.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.balance

import net.belbelio.letsgo.mishwar.driver.commons.PersistenceManager
import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor

class DriverBalanceInteractor(override val presenter: DriverBalancePresenter, private val persistenceManager: PersistenceManager,
                              private val serverCaller: ServerCaller) : NetworkInteractor {
    fun  getDriverIdentity(): DriverDto? = persistenceManager.identity
    fun getDriverBalance(onBalanceLoaded : (BalanceResponse) -> Unit){
        // Hands ServerCaller both the callback and this object as its NetworkInteractor.
        this.serverCaller.getDriverBalance(onBalanceLoaded, this)
    }
}
