/*
 * Response carrying a required main car type and an optional second one on top of BasicResponse.
 */
package net.belbelio.letsgo.mishwar.driver.commons.dto

import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

class GetCarTypesResponseDto(val mainCarType: CarTypeDto, val optionalCarType: CarTypeDto?) : BasicResponse()
