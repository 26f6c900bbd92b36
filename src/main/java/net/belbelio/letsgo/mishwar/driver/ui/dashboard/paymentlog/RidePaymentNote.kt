/*
 * Lists the operation kinds an entry can carry. The activity displays the constant name exactly as
 * written.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard.paymentlog

enum class RidePaymentNote {
    PassengerCancelled,
    AdminCancelled,
    PassengerRequested,
    DriverCommission,
    RideChange,
    AdminChangedBalance,
    RideTimedOut,
    RideDiscount
}
