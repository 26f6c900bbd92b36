// Stand-in for the Google directions library's request builder (the library is not served here and
// Google's Directions API is not reachable): the route is one straight leg from the origin to the
// destination, reported synchronously.
package com.akexorcist.googledirection

import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.model.Leg
import com.akexorcist.googledirection.model.Route
import com.google.android.gms.maps.model.LatLng

object GoogleDirection {
    fun withServerKey(serverKey: String): DirectionRequest = DirectionRequest(serverKey)
}

class DirectionRequest(val serverKey: String) {
    private var origin: LatLng? = null
    private var destination: LatLng? = null

    fun from(origin: LatLng): DirectionRequest {
        this.origin = origin
        return this
    }

    fun to(destination: LatLng): DirectionRequest {
        this.destination = destination
        return this
    }

    fun execute(callback: DirectionCallback) {
        val start = origin
        val end = destination
        if (start == null || end == null) {
            callback.onDirectionFailure(IllegalStateException("Origin and destination are required"))
            return
        }
        val leg = Leg(arrayListOf(start, end))
        val direction = Direction(Direction.STATUS_OK, listOf(Route(listOf(leg))), null)
        val rawBody = "{\"status\":\"${direction.status}\",\"routes\":[{\"legs\":[{" +
                "\"start_location\":{\"lat\":${start.latitude},\"lng\":${start.longitude}}," +
                "\"end_location\":{\"lat\":${end.latitude},\"lng\":${end.longitude}}}]}]}"
        callback.onDirectionSuccess(direction, rawBody)
    }
}
