// Stand-in for the Google directions library's callback (the library is not served here).
package com.akexorcist.googledirection

import com.akexorcist.googledirection.model.Direction

interface DirectionCallback {
    fun onDirectionSuccess(direction: Direction, rawBody: String)

    fun onDirectionFailure(t: Throwable)
}
