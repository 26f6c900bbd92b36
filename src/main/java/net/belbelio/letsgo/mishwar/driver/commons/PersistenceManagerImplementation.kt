/*
 * Backs PersistenceManager with a private SharedPreferences file. It reaches that file through
 * DriverApp.context, so it can only be built after DriverApp.onCreate has set the context. Getters
 * read the preferences directly. Every setter writes through one shared editor and applies the
 * change asynchronously. The driver identity is kept as a Gson JSON string.
 */
package net.belbelio.letsgo.mishwar.driver.commons

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import net.belbelio.letsgo.mishwar.driver.DriverApp
import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto

class PersistenceManagerImplementation : PersistenceManager {
    companion object {
        val PREFS_NAME = "PassengerSharedPreferences"
        private val LOGIN_STATE = "LOGIN_STATE"
        private val ACCESS_TOKEN = "ACCESS_TOKEN"
        private val REFRESH_TOKEN = "REFRESH_TOKEN"
        private val BASE_URL = "BASE_URL"
        private val CACHED_LOGGED_IN_USERNAME = "CACHED_LOGGED_IN_USERNAME"
        private val IDENTITY = "IDENTITY"
    }

    private val sharedPreferences: SharedPreferences =
        DriverApp.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A single editor is reused for every write; each apply commits whatever that editor has
     * pending.
     */
    @SuppressLint("CommitPrefEdits")
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()

    /**
     * The base URL and cached username are read before the clear and written back after it, so
     * they survive a logout. Reading them afterwards would return the defaults.
     */
    override fun deleteAll() {
        val baseUrl = baseUrl
        val cachedLoggedInUserName = cachedLoggedInUsername
        editor.clear().apply()
        this.baseUrl = baseUrl
        this.cachedLoggedInUsername = cachedLoggedInUserName
    }

    override var identity: DriverDto?
        get() {
            // When no identity has been saved, json is null and Gson returns null, so the property
            // reads as null.
            val json = sharedPreferences.getString(IDENTITY, null)
            return Gson().fromJson(json, DriverDto::class.java)
        }
        set(value) {
            // Storing null writes the JSON text "null", which the getter turns back into null.
            val json: String = Gson().toJson(value)
            editor.putString(IDENTITY, json).apply()
        }

    override var isLoggedIn: Boolean
        get() = sharedPreferences.getBoolean(LOGIN_STATE, false)
        set(state) {
            editor.putBoolean(LOGIN_STATE, state).apply()
        }

    override var accessToken: String
        get() = sharedPreferences.getString(ACCESS_TOKEN, PersistenceManager.NO_TOKEN)!!
        set(token) {
            editor.putString(ACCESS_TOKEN, token).apply()
        }

    override var refreshToken: String
        get() = sharedPreferences.getString(REFRESH_TOKEN, PersistenceManager.NO_TOKEN)!!
        set(token) {
            editor.putString(REFRESH_TOKEN, token).apply()
        }

    // The stored value, or the default server address when none was pushed.
    override var baseUrl: String
        get() = sharedPreferences.getString(BASE_URL, "http://api.example:4567/")!!
        set(value) {
        editor.putString(BASE_URL, value).apply()
    }


    override var cachedLoggedInUsername: String
        get() = sharedPreferences.getString(CACHED_LOGGED_IN_USERNAME, "")!!
        set(username) {
            editor.putString(CACHED_LOGGED_IN_USERNAME, username).apply()
        }
}
