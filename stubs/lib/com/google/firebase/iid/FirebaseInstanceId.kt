// Stand-in for Firebase's FirebaseInstanceId (Google Play services are not available here): makes
// a random token once per install and keeps it in the app's SharedPreferences.
package com.google.firebase.iid

import android.content.Context

import com.google.firebase.FirebaseApp

import java.util.UUID

class FirebaseInstanceId private constructor(private val app: FirebaseApp) {

    /** This install's registration token, made on first use and the same on every later call. */
    val token: String?
        @Synchronized get() {
            val prefs = app.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val stored = prefs.getString(KEY_TOKEN, null)
            if (stored != null) return stored
            val created = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_TOKEN, created).apply()
            return created
        }

    companion object {
        private const val PREFS_NAME = "com.google.firebase.iid"
        private const val KEY_TOKEN = "token"

        private var instance: FirebaseInstanceId? = null

        /** The instance for the default FirebaseApp; fails when initializeApp has not been called. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseInstanceId {
            val app = FirebaseApp.getInstance()
            val current = instance
            if (current != null && current.app === app) return current
            return FirebaseInstanceId(app).also { instance = it }
        }
    }
}
