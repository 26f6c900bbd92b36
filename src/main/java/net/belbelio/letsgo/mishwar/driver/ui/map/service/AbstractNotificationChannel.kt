/*
 * Base for the app's notification channels: subclasses supply an id and an importance, and setup()
 * registers a channel with the name and description string resources passed to the constructor.
 * Before Android O it does nothing, because channels only exist from O onward.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

abstract class AbstractNotificationChannel(private val nameStringId: Int, private val descriptionStringId: Int) {
    abstract val importance: Int
    abstract val channelId: String
    fun setup(context: Context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        // Create the NotificationChannel
        val name = context.getString(nameStringId)
        val description = context.getString(descriptionStringId)
        val mChannel = NotificationChannel(channelId, name, importance)
        mChannel.description = description
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(mChannel)
    }}
}
