/*
 * Checks whether the device's location settings satisfy a DeviceLocationManager's request and, if
 * they do, runs a pending action. enableDeviceLocation sends the settings check and stores the
 * manager and the action. The result callback runs the action on success, passes the Status to
 * requestEnablingLocation when the user must change settings, or shows a toast when the settings
 * cannot be changed. After the resolution screen, onResolutionResult must be called with its
 * result code, so that RESULT_OK resumes the stored action.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.app.Activity
import android.content.Context
import android.util.Log

import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes

import org.jetbrains.anko.toast

/**
 *
 * Manages the enabling of the device location. It will ask the user to enable his device's location and then determine
 * the response
 *
 */
class DeviceLocationEnabler(private val requestEnablingLocation: (Status) -> Unit, private val context: Context) {


    private var locationManager: DeviceLocationManager? = null
    /**
     * Holds the latest action so that onResolutionResult can resume it; each enableDeviceLocation
     * call replaces it.
     */
    private var onLocationEnabled: (() -> Unit)? = null

    companion object {
        val RESOLUTION_RESULT_SUCCESSFUL = Activity.RESULT_OK
    }

    /**
     *
     * Will check if location settings are enabled and if not, it will request for enabling it by asking the user
     *
     */
    fun enableDeviceLocation(locationManager: DeviceLocationManager, onLocationEnabled: () -> Unit) {
        val result = checkLocationSettings(locationManager)
        this.locationManager = locationManager
        this.onLocationEnabled = onLocationEnabled
        setCallbackFor(result, onLocationEnabled)

    }

    private fun checkLocationSettings(locationManager: DeviceLocationManager): PendingResult<LocationSettingsResult> {
        val locationSettingRequestBuilder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationManager.locationRequest)

        // The request carries only the manager's single locationRequest, so the check covers its
        // high-accuracy priority.
        return LocationServices.SettingsApi.checkLocationSettings(
                locationManager.apiClientManager.googleApiClient,
                locationSettingRequestBuilder.build()
        )

    }

    private fun setCallbackFor(result: PendingResult<LocationSettingsResult>, onLocationEnabled: () -> Unit) {
        // Status codes not listed in the when are ignored, and the action then does not run.
        result.setResultCallback { locationSettingsResult ->
            when (locationSettingsResult.status.statusCode) {

                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> context.toast("This app does not support your device")

                LocationSettingsStatusCodes.SUCCESS -> {
                    onLocationEnabled()
                }

                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    requestEnablingLocation(locationSettingsResult.status)
                }
            }
        }
    }


    /**
     * Logs the result; once the user enabled the location, the pending action resumes through
     * onLocationEnabled.
     */
    fun onResolutionResult(resultCode: Int) {
        when (resultCode) {
            // Only RESULT_OK resumes the action; a cancel or any other code leaves it stored but
            // not run.
            Activity.RESULT_OK -> {
                Log.d("log", "Activity.RESULT_OK is -1")
                onLocationEnabled?.invoke()
            }

            Activity.RESULT_CANCELED -> {
                Log.d("log", "Activity.RESULT_CANCELED is 0")
            }
            else -> {
                Log.d("log", "else is called")
            }
        }
    }
}
