/*
 * Lists what the driver map screen must provide: navigation, logout, dialogs, price display, ride
 * info visibility, and the primary button's label and click action.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import net.belbelio.letsgo.mishwar.driver.network.NetworkView

interface MapsView: NetworkView {
    fun navigateToDashboardActivity()
    fun navigateToLoginActivity()

    fun logout()

    fun showDisableActiveDialog()
    fun showLocationNotAvailableDialog()
    fun showRideCompletedDialog()
    fun setPrice(price: Int)

    fun showRideInfo()
    fun hideRideInfo()
    fun setPrimaryButtonState(primaryButtonMessage: String, onClick: () -> Unit)
}
