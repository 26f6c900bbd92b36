/*
 * Holds a shared status constant, zero, for the network layer.
 */
package net.belbelio.letsgo.mishwar.driver.network.oauth

const val BASIC_SUCCESS = 0
