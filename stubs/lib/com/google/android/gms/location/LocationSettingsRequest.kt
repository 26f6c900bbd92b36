// Stand-in for Google Play services' LocationSettingsRequest (not available here): the location
// requests whose settings are to be checked.
package com.google.android.gms.location

class LocationSettingsRequest private constructor(internal val locationRequests: List<LocationRequest>) {

    class Builder {
        private val requests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest): Builder {
            requests.add(request)
            return this
        }

        fun build(): LocationSettingsRequest = LocationSettingsRequest(ArrayList(requests))
    }
}
