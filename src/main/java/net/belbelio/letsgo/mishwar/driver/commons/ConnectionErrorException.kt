/*
 * Exception for failed connections, with an optional message.
 */
package net.belbelio.letsgo.mishwar.driver.commons

class ConnectionErrorException(msg: String = "") : Exception(msg)
