/*
 * Two doubles that Gson fills from the JSON fields balance and minimum_balance.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.balance

import com.google.gson.annotations.SerializedName

data class BalanceDto(@SerializedName(value = "balance") val balance : Double, @SerializedName(value = "minimum_balance") val minimumBalance : Double)
