/*
 * Runs the ride-list screen: it shows a progress dialog, asks ServerCaller for either previous or
 * ongoing rides, and hands the received list back to PreviousRidesActivity. Each error override
 * dismisses the dialog first. It then falls through to the NetworkInteractor default, which works
 * with a NetworkPresenter built on the same activity.
 */
package net.belbelio.letsgo.mishwar.driver.ui.previous_rides

import java.util.ArrayList

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.network.NetworkInteractor
import net.belbelio.letsgo.mishwar.driver.network.NetworkPresenter

class PreviousRidesInteractor(val view: PreviousRidesActivity,
                              val serverCaller: ServerCaller) : NetworkInteractor {

    override val presenter = NetworkPresenter(view)

    /**
     * The dialog is shown before the request so that every outcome, success or error, has a dialog
     * to dismiss.
     */
    fun onViewReady(showPreviousRides: Boolean) {
        view.showProgressDialog(view.getString(R.string.getting_ride), view.getString(R.string.loading))
        if (showPreviousRides)
            getPreviousRides()
        else
            getOngoingRides()
    }

    override fun invalidRequest() {
        view.dismissProgressDialog()
        super.invalidRequest()
    }

    override fun onUnknownError() {
        view.dismissProgressDialog()
        super.onUnknownError()
    }

    override fun onConnectionError() {
        view.dismissProgressDialog()
        super.onConnectionError()
    }

    override fun onUnauthorized() {
        view.dismissProgressDialog()
        super.onUnauthorized()
    }

    fun getPreviousRides() {
        serverCaller.getPreviousRides(this)
    }

    /**
     * Success path: the loading dialog is closed first, then the adapter's data is replaced.
     */
    fun onRidesListReceived(previousRides: ArrayList<RidesListResponse.RidesListDto>){
        view.dismissProgressDialog()
        view.updateEntries(previousRides);
    }

    fun getOngoingRides() {
        serverCaller.getOngoingRides(this)
    }
}
