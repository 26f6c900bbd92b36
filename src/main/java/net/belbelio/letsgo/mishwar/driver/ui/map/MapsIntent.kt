/*
 * Holds one origin value, fromNewRequest, and a shared key constant.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

enum class MapsIntent {
    fromNewRequest;

    companion object {
        const val mapsIntentFrom = "from"

    }
}
