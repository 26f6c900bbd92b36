/*
 * Gson response body wrapping dashboard data under the "data_dto" key.
 */
package net.belbelio.letsgo.mishwar.driver.ui.dashboard

import com.google.gson.annotations.SerializedName

import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

class DashboardResponse(@SerializedName("data_dto") val dataDto: DashboardDataDto) : BasicResponse()
