// Stand-in for Firebase's RemoteMessage (Google Play services are not available here): a push's
// data map and optional notification part, built directly by whoever delivers the push.
package com.google.firebase.messaging

class RemoteMessage(data: Map<String, String>, val notification: Notification? = null) {

    /** The push's data payload (a copy of the map given). */
    val data: Map<String, String> = LinkedHashMap(data)

    class Notification(val title: String?, val body: String?)
}
