// Stand-in for the Google directions library's DirectionConverter (the library is not served
// here): turns a point list into PolylineOptions, with the width given in dp.
package com.akexorcist.googledirection.util

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions

object DirectionConverter {
    fun createPolyline(context: Context, locationList: ArrayList<LatLng>, width: Int, color: Int): PolylineOptions {
        val options = PolylineOptions()
                .width(width * context.resources.displayMetrics.density)
                .color(color)
        for (location in locationList) {
            options.add(location)
        }
        return options
    }
}
