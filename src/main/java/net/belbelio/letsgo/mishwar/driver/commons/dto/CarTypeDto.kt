/*
 * A car type with English and Arabic names.
 */
package net.belbelio.letsgo.mishwar.driver.commons.dto

data class CarTypeDto(val id: Int, val nameEn: String, val nameAr: String) {
    companion object {
        /**
         * isInactive returns true for this id of -1.
         */
        val Inactive = CarTypeDto(-1, "", "")
    }
}
