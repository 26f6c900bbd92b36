// Stand-in for Google Maps' BitmapDescriptorFactory (not available here): makes BitmapDescriptors
// that keep what they were made from.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}
