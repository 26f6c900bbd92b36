/*
 * Puts LocationUpdateService into the foreground with an ongoing notification that names the
 * driver's car type, and takes it out again. startForeground() builds the text from a format
 * string resource and carTypeDto.uiName, attaches a PendingIntent that opens MapsActivity, and
 * chooses build() or the older notification property by API level. From Android O the builder is
 * tied to DriverActiveNotificationChannel, which has to be registered through setup() beforehand.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.uiName
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity

class DriverActiveNotificationManager(val service: LocationUpdateService) {

    fun startForeground(carTypeDto: CarTypeDto) {
        Log.i("startForeground", "role $carTypeDto")
        val notificationIntent = Intent(service, MapsActivity::class.java)

        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(service, 0, notificationIntent, 0)


        val notificationTextTemplate = service.resources.getString(R.string.driver_active_notification_message)

        // The template needs one format placeholder, which is filled with the car type's display
        // name.
        val text = String.format(notificationTextTemplate, carTypeDto.uiName)

        val notificationBuilder: Notification.Builder = getBuilder(text, pendingIntent)

        val notification =
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) notificationBuilder.notification else notificationBuilder.build()

        service.startForeground(
            DRIVER_ACTIVE_NOTIFICATION_ID,
            notification
        )
    }

    private fun getBuilder(
        text: String?,
        pendingIntent: PendingIntent?
    ): Notification.Builder {
        var builder = Notification.Builder(service)
            .setContentTitle(service.getText(R.string.driver_active_notification_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.mishwar_new_logo_cropped)
            .setContentIntent(pendingIntent)
            .setTicker(service.getText(R.string.driver_active_ticker_text))

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = builder.setChannelId(DriverActiveNotificationChannel.channelId)
        }
        return builder
    }

    fun stopForeground() {
        // Passing true also removes the notification.
        service.stopForeground(true)

    }

    companion object {
        /**
         * The id is the same on each call, so a repeated startForeground() replaces the existing
         * notification rather than adding a second one.
         */
        private var DRIVER_ACTIVE_NOTIFICATION_ID = 1
    }
}
