/*
 * Shared singletons; both must be assigned before first read.
 */
package net.belbelio.letsgo.mishwar.driver.commons

object Global {
    lateinit var persistence: PersistenceManager
    lateinit var serverCaller: ServerCaller
}
