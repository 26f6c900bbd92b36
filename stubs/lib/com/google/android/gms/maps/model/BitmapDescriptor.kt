// Stand-in for Google Maps' BitmapDescriptor (not available here): keeps the bitmap a marker icon
// was made from.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap)
