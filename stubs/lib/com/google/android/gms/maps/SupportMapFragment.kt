// Stand-in for Google Maps' SupportMapFragment (not available here): a fragment with an empty view
// that owns one in-memory GoogleMap and hands it over at once in getMapAsync.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        callback.onMapReady(map)
    }
}
