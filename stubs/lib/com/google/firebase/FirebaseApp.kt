// Stand-in for Firebase's FirebaseApp (Google Play services are not available here): keeps the
// application context that the FirebaseInstanceId and FirebaseMessaging stand-ins work with.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        private var defaultApp: FirebaseApp? = null

        /** Sets up the default app for this context's application; the same application gets the same app back. */
        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp {
            val appContext = context.applicationContext ?: context
            val current = defaultApp
            if (current != null && current.applicationContext === appContext) return current
            return FirebaseApp(appContext).also { defaultApp = it }
        }

        /** The default app; like Firebase, fails when initializeApp has not been called. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseApp =
            defaultApp ?: throw IllegalStateException("Default FirebaseApp is not initialized. Call FirebaseApp.initializeApp(context) first.")
    }
}
