// Stand-in for the Google directions library's response model (the library is not served here).
package com.akexorcist.googledirection.model

import com.google.android.gms.maps.model.LatLng

class Direction(val status: String, val routeList: List<Route>, val errorMessage: String?) {
    val isOK: Boolean
        get() = status == STATUS_OK

    companion object {
        const val STATUS_OK = "OK"
    }
}

class Route(val legList: List<Leg>)

class Leg(val directionPoint: ArrayList<LatLng>)
