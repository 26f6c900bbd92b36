// Stand-in for Google Play services' PendingResult (not available here): the stand-in works out its
// results at once, so this just holds the result and hands it to the callback when one is set.
package com.google.android.gms.common.api

class PendingResult<R>(private val result: R) {

    fun setResultCallback(callback: (R) -> Unit) {
        callback(result)
    }
}
