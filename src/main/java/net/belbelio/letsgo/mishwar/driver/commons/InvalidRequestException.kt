/*
 * Exception for rejected requests, with an optional message.
 */
package net.belbelio.letsgo.mishwar.driver.commons

class InvalidRequestException(msg: String = "") : Exception(msg)
