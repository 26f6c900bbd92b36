/*
 * Drives periodic location reporting. setAlarm() schedules a repeating wakeup broadcast to this
 * receiver and requests one location update at once. onReceive() starts LocationUpdateService with
 * start=true while holding a partial wake lock. cancelAlarm() cancels the schedule and starts the
 * service with start=false. Both methods build the same PendingIntent (same component, request
 * code 0), so cancel matches what set scheduled.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import org.jetbrains.anko.intentFor

class Alarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        //Keep the CPU awake
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val wl = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "")
        //Request new location update
        wl?.acquire(30000L)
        sendLocation(context)
        System.out.println("Repeating: Sending location")
        //Release the wake lock
        wl?.release()
    }

    private fun sendLocation(context: Context) {
        context.startService(context.intentFor<LocationUpdateService>("start" to true))
    }

    //***Set the alarmManager
    fun setAlarm(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i = Intent(context, Alarm::class.java)
        val pi = PendingIntent.getBroadcast(context, 0, i, 0)
        // The first trigger is the current time, so it fires almost at once and then every 1000 *
        // 60 * 1 = 60000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60 * 1, pi) // Millisec * Second * Minute
        sendLocation(context)
    }

    fun cancelAlarm(context: Context) {
        val intent = Intent(context, Alarm::class.java)
        val sender = PendingIntent.getBroadcast(context, 0, intent, 0)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(sender)
        context.startService(context.intentFor<LocationUpdateService>("start" to false))
    }
}
