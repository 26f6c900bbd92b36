/*
 * Channel with default importance and a fixed id. The importance constant exists only from Android
 * O, so older versions get 0, which setup() never uses there.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.service

import android.app.NotificationManager
import android.os.Build
import net.belbelio.letsgo.mishwar.driver.R

object DefaultNotificationChannel: AbstractNotificationChannel(R.string.default_notification_channel, R.string.default_notification_channel_desc) {
    override val channelId: String =  "DEFAULT_CHANNEL_ID"
    override val importance: Int
        get() = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationManager.IMPORTANCE_DEFAULT else 0
}
