/*
 * Adds a text field to BasicResponse; the generated equals and toString use only text, not status.
 */
package net.belbelio.letsgo.mishwar.driver.network.dto

import net.belbelio.letsgo.mishwar.driver.network.BasicResponse

data class PaymentMetaResponse(
    val text: String
): BasicResponse()
