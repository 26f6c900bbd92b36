/*
 * Driver details and balance passed into a payment info request.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

data class DriverPaymentInfo(val driverName: String, val balance: Double, val license: String, val note: String)
