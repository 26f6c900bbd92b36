// Stand-in for Google Play services' LocationSettingsStatusCodes (not available here): the status
// codes a location settings check reports.
package com.google.android.gms.location

object LocationSettingsStatusCodes {
    const val SUCCESS = 0
    const val RESOLUTION_REQUIRED = 6
    const val SETTINGS_CHANGE_UNAVAILABLE = 8502
}
