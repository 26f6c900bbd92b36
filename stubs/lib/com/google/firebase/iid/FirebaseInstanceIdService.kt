// Stand-in for Firebase's FirebaseInstanceIdService (Google Play services are not available here):
// a plain Service whose onTokenRefresh is called directly when the token should be re-sent.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseInstanceIdService : Service() {

    open fun onTokenRefresh() {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
