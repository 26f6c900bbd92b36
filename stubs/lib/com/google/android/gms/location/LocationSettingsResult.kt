// Stand-in for Google Play services' LocationSettingsResult (not available here): the Status of a
// location settings check.
package com.google.android.gms.location

import com.google.android.gms.common.api.Status

class LocationSettingsResult(val status: Status)
