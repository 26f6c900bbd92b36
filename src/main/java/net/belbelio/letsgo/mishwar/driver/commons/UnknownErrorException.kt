/*
 * Thrown by executeCall for bodyless 2xx replies and unmapped status codes.
 */
package net.belbelio.letsgo.mishwar.driver.commons

class UnknownErrorException(msg: String = ""): Exception(msg)
