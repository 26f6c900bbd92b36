/*
 * Hands bound clients the running LocationUpdateService instance itself, so they can call its
 * methods directly.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.service

import android.os.Binder

class LocationUpdateServiceBinder(private val locationUpdateService: LocationUpdateService) :
    Binder() {
    fun getService(): LocationUpdateService {
        return locationUpdateService
    }
}
