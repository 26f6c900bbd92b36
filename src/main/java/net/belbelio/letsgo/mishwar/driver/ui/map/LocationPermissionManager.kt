/*
 * Runs actions that need fine location permission and asks the user at most once while a request
 * is pending. withLocationPermission runs the action at once if the permission is already granted.
 * Otherwise it queues the action and, unless a request is already out, calls the injected
 * requestPermission. The host must forward results to onRequestPermissionsResult, which runs the
 * queued actions when the permission is granted.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class LocationPermissionManager(val context: Context, val requestPermission: (Array<String>) -> Unit) {


    /**
     * Only results that carry this request code are handled, so the host's permission request must
     * use it.
     */
    val PERMISSION_REQUEST_LOCATION = 1

    private var onPermissionGrantedQueue = mutableListOf<() -> Unit>()

    fun locationPermissionGranted(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Set on the first request and reset when a result arrives, so callers who arrive in between
     * share one dialog.
     */
    private var isLocationPermissionRequested = false

    fun withLocationPermission(onPermissionGranted: () -> Unit) {
        if (locationPermissionGranted()) {
            onPermissionGranted()
        } else {
            val permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            if (!isLocationPermissionRequested) {
                requestPermission(permissions)
            }
            isLocationPermissionRequested = true
            onPermissionGrantedQueue.add(onPermissionGranted);

        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            isLocationPermissionRequested = false
            // Only the first result, fine location, decides the grant; an empty result, as after a
            // cancelled dialog, counts as denied. On denial nothing is asked again until a later
            // caller needs the permission.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                for (onPermissionGranted in onPermissionGrantedQueue) {
                    onPermissionGranted()
                }

            }
        }
    }
}
