// Stand-in for Google Play services' Status (not available here): a status code plus an optional
// resolution, an Intent the user can act on (for location, the system location settings screen).
package com.google.android.gms.common.api

import android.app.Activity
import android.content.Intent
import android.content.IntentSender

class Status(val statusCode: Int, private val resolution: Intent? = null) {

    /**
     * Starts the resolution screen for a result with the given request code; does nothing when the
     * status has no resolution.
     */
    @Throws(IntentSender.SendIntentException::class)
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        val intent = resolution ?: return
        activity.startActivityForResult(intent, requestCode)
    }
}
