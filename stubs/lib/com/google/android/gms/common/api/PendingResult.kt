// Stand-in for Google Play services' PendingResult (not available here): the stand-in works out its
// results at once; this holds the result and hands it to the callback later, through the main
// looper, as Play services does.
package com.google.android.gms.common.api

import android.os.Handler
import android.os.Looper

class PendingResult<R>(private val result: R) {

    fun setResultCallback(callback: (R) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(result) }
    }
}
