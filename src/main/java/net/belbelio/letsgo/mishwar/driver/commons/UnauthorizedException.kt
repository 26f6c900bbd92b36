/*
 * Exception that executeCall throws when the server answers HTTP 401.
 */
package net.belbelio.letsgo.mishwar.driver.commons

class UnauthorizedException(msg: String = ""): Exception(msg)
