// Stand-in for Google Play services' location LocationListener (not available here): receives the
// locations FusedLocationApi forwards from Android's LocationManager.
package com.google.android.gms.location

import android.location.Location

interface LocationListener {
    fun onLocationChanged(location: Location)
}
