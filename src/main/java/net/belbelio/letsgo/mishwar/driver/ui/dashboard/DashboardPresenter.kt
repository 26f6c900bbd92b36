/*
 * Validates driver phone and amount input, then forwards dashboard, recipient lookup, balance
 * transfer and payment requests to a DashboardInteractor, turning its callbacks into
 * DashboardActivity or BalanceTransferController calls. setInteractor must run first, since every
 * request reads the lateinit interactor and Kotlin throws UninitializedPropertyAccessException
 * before it is set. Invalid input is reported to the controller before any request is made.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import net.belbelio.letsgo.mishwar.driver.network.NetworkPresenter
import net.belbelio.letsgo.mishwar.driver.network.oauth.BASIC_SUCCESS

class DashboardPresenter(val view: DashboardActivity) : NetworkPresenter(view) {

    private lateinit var interactor: DashboardInteractor

    fun setInteractor(interactor: DashboardInteractor) {
        this.interactor = interactor
    }

    fun getRecipientInfo(recipientDriverPhone: String, balanceTransferController: BalanceTransferController) {
        // Both transfer paths reject an empty or wrongly shaped number before showing progress or
        // calling the interactor.
        if (recipientDriverPhone == "" || !isValidMobile(recipientDriverPhone)) {
            balanceTransferController.showIncorrectPhoneError()
            return
        }

        balanceTransferController.showProgressDialog()

        // The first callback receives the found recipient; the second reports that no driver was
        // found.
        interactor.getRecipientInfo(recipientDriverPhone, {
            balanceTransferController.showTransferBalanceLayout(it)
        }, {
            balanceTransferController.onDriverNotFound()
        }, balanceTransferController)
    }

    fun transferBalance(recipientDriverPhone: String, balanceAmount: Double, balanceTransferController: BalanceTransferController) {
        if (recipientDriverPhone == "" || !isValidMobile(recipientDriverPhone)) {
            balanceTransferController.showIncorrectPhoneError()
            return
        }

        // Zero and negative amounts stop here.
        if (balanceAmount.toString() == "0" || balanceAmount <= 0) {
            balanceTransferController.showIncorrectBalanceError()
            return
        }

        balanceTransferController.showProgressDialog()

        interactor.transferBalance(TransferBalanceRequest(balanceAmount, recipientDriverPhone), {
            view.dismissPopupProgressDialog()

            // Any status other than BASIC_SUCCESS, 2 and 5 ends in onUnknownError.
            when (it.status) {
                BASIC_SUCCESS -> {
                    balanceTransferController.onTransferSuccessfull()
                }
                2 -> {
                    balanceTransferController.onDriverNotFound()
                }
                5 -> {
                    balanceTransferController.onBalanceInsufficient()
                }
                else -> {
                    balanceTransferController.onUnknownError()
                }
            }
        }, {
            balanceTransferController.onConnectionError()
        }, balanceTransferController)
    }

    // Accepts numbers in +249, 00249 or local 0-prefixed form
    private fun isValidMobile(phone: String): Boolean {
        // For example "+249" plus nine digits is 13 characters; a "00249" number also starts with
        // "0" but fails that last branch at length 14.
        return (phone.startsWith("+249") && phone.length == 13)
            || (phone.startsWith("00249") && phone.length == 14)
            || (phone.startsWith("0") && phone.length == 10)
    }

    fun onViewReady() {
        // Dashboard data is requested before the identity check; its reply reaches onDataLoaded,
        // which dismisses the loading dialog shown below.
        interactor.loadDashboardData(::onDataLoaded)

        val driverIdentity = interactor.getDriverIdentity()

        if (driverIdentity != null) {
            view.showDriverData(driverIdentity)
        } else {
            // Returning skips the loading dialog and the payment-log button setup.
            view.logout()
            return
        }

        view.showLoadingProgressDialog()
        view.setOnPaymentLogButtonAction()
    }

    fun onDataLoaded(dashboardDataDto: DashboardDataDto) {
        view.dismissProgressDialog()
        view.onDataLoaded(dashboardDataDto)
    }

    fun onPaymentRequested(driverPaymentInfo: DriverPaymentInfo) {
        // onPaymentDataLoaded later dismisses this loading dialog and opens the returned URL.
        interactor.getPaymentInfo(driverPaymentInfo, ::onPaymentDataLoaded)
        view.showLoadingProgressDialog()
    }

    private fun onPaymentDataLoaded(paymentInfoDto: PaymentInfoDto) {
        view.dismissProgressDialog()
        view.redirectToPaymentUrl((paymentInfoDto.url))
    }

}
