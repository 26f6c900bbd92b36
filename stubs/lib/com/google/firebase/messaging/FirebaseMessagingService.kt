// Stand-in for Firebase's FirebaseMessagingService (Google Play services are not available here):
// a plain Service; a push is delivered by calling onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
