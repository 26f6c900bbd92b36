/*
 * Loads the balance through the interactor once the view is ready, then closes the progress dialog
 * on MapsActivity.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.balance

import net.belbelio.letsgo.mishwar.driver.network.NetworkPresenter
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity

class DriverBalancePresenter(val view: MapsActivity) : NetworkPresenter(view) {
    /**
     * Must be set before onViewReady runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var interactor: DriverBalanceInteractor
    fun onViewReady(){
        interactor.getDriverBalance { onDataLoaded(it.balanceDto) }
    }

    private fun onDataLoaded(driverBalance: BalanceDto){
        view.dismissProgressDialog()
    }
}
