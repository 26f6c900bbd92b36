package net.belbelio.letsgo.mishwar.driver.ui.login

import com.google.gson.annotations.SerializedName

import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto
import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

/**
 * The logged in driver is read from the "driver" object of the reply.
 */
class LoginResponse(@SerializedName("driver") val driverDto: DriverDto?) : BasicResponse()
