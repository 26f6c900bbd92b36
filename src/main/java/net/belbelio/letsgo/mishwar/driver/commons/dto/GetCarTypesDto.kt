/*
 * Adds an inactivity check and a locale-based display name to CarTypeDto.
 */
package net.belbelio.letsgo.mishwar.driver.commons.dto

import java.util.Locale

/**
 * Any id of -1 or lower counts, not only Inactive's.
 */
fun CarTypeDto.isInactive() = this.id <= -1
val CarTypeDto.uiName: String
        get() {
            val locale = Locale.getDefault()
            // Only an Arabic default locale gives nameAr; every other language gets nameEn.
            return if (locale.language == "ar") nameAr else nameEn
        }
