/*
 * Coordinates the screen. onViewReady starts the request and shows the loading indicator, and
 * arriving data hides it and goes to the activity.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog

import net.belbelio.letsgo.mishwar.driver.network.NetworkPresenter

class PaymentLogPresenter(val view: PaymentLogActivity) : NetworkPresenter(view) {

    /**
     * If this is read before it is assigned, an UninitializedPropertyAccessException is thrown.
     */
    lateinit var interactor: PaymentLogInteractor

    fun onViewReady() {
        interactor.getPaymentLog(::onDataLoaded)
        view.showLoadingProgressDialog()
    }

    private fun onDataLoaded(paymentLog: List<PaymentLogDto>) {
        view.dismissProgressDialog()
        view.onDataLoaded(paymentLog)
    }
}
