// Stand-in for Firebase's FirebaseMessaging (Google Play services are not available here): keeps
// the subscribed topics in memory for the default FirebaseApp.
package com.google.firebase.messaging

import com.google.firebase.FirebaseApp

class FirebaseMessaging private constructor(private val app: FirebaseApp) {

    private val subscribed = LinkedHashSet<String>()

    /** The topics subscribed to so far, in subscription order. */
    val topics: Set<String>
        @Synchronized get() = LinkedHashSet(subscribed)

    @Synchronized
    fun subscribeToTopic(topic: String) {
        subscribed.add(topic)
    }

    companion object {
        private var instance: FirebaseMessaging? = null

        /** The instance for the default FirebaseApp; fails when initializeApp has not been called. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseMessaging {
            val app = FirebaseApp.getInstance()
            val current = instance
            if (current != null && current.app === app) return current
            return FirebaseMessaging(app).also { instance = it }
        }
    }
}
