/*
 * Receives the version check's result, with the permissive flag passed through.
 */
package net.belbelio.letsgo.mishwar.driver.commons.update

interface VersionCodeView {
    fun showAppIsOutdated(isPermissive:Boolean)
}
