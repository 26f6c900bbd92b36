/*
 * Sets up process-wide state when the app starts. It publishes the Application instance, fills
 * Global with the persistence and server-call objects, starts Firebase, subscribes to the drivers
 * messaging topic and registers each notification channel.
 */
package net.belbelio.letsgo.mishwar.driver

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.PersistenceManagerImplementation
import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.fcm.FcmConstants
import net.belbelio.letsgo.mishwar.driver.ui.map.service.notificationChannels

class DriverApp : Application() {

    companion object {
        lateinit var context: DriverApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first because PersistenceManagerImplementation reads DriverApp.context while it
        // is being constructed, on the next line.
        context = this
        Global.persistence = PersistenceManagerImplementation()
        Global.serverCaller = ServerCaller()
        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().subscribeToTopic(FcmConstants.DRIVERS_TOPIC)
        setupNotificationChannels()
    }

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        // attachBaseContext runs before onCreate, so MultiDex is in place before the rest of the
        // app's startup code runs.
        MultiDex.install(this)
    }

    private fun setupNotificationChannels() {
        notificationChannels.forEach {
            it.setup(this)
        }
    }
}
