// Stand-in for Google Play services' LocationRequest (not available here): keeps the update interval
// and priority the caller asks for.
package com.google.android.gms.location

class LocationRequest {
    internal var intervalMillis = 3600000L
        private set
    internal var fastestIntervalMillis = 600000L
        private set
    internal var priority = PRIORITY_BALANCED_POWER_ACCURACY
        private set

    fun setInterval(millis: Long): LocationRequest {
        intervalMillis = millis
        return this
    }

    fun setFastestInterval(millis: Long): LocationRequest {
        fastestIntervalMillis = millis
        return this
    }

    fun setPriority(priority: Int): LocationRequest {
        this.priority = priority
        return this
    }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
