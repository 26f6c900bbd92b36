/*
 * Response type that extends BasicResponse; Gson reads its BalanceDto from the balance_data key.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.balance

import com.google.gson.annotations.SerializedName
import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

data class BalanceResponse(@SerializedName(value = "balance_data") val balanceDto: BalanceDto) : BasicResponse()
