/*
 * Channel with low importance, so the ongoing driver-active notification shows without sound.
 * Below Android O the importance is 0 and unused, because setup() skips creating the channel.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.service

import android.app.NotificationManager
import android.os.Build
import net.belbelio.letsgo.mishwar.driver.R

object DriverActiveNotificationChannel: AbstractNotificationChannel(R.string.driver_active_notification_channel, R.string.driver_active_notification_channel_desc) {
    override val channelId: String =  "DRIVER_ACTIVE_CHANNEL_ID"
    override val importance: Int
        get() = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationManager.IMPORTANCE_LOW else 0
}
