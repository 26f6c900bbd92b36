package net.belbelio.letsgo.mishwar.driver.ui.map.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AlarmService : Service() {
    internal var alarm = Alarm()

    //onCreate is called only once when service is created
    override fun onCreate() {
        super.onCreate()
    }

    //Return START_STICKY. The service is started as a sticky service,
    //means that it is going to continue running until explicitly stopped.

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //calling setAlarm every time the service started
        alarm.setAlarm(this)
        // START_STICKY asks the system to recreate the service after it is killed, which sets the
        // alarm again.
        return Service.START_STICKY
    }

    // onStart is deprecated
    override fun onStart(intent: Intent, startId: Int) {
        // Setting the alarm again with the same PendingIntent replaces the existing repeating
        // alarm rather than adding a second one.
        alarm.setAlarm(this)
    }

    //onBind needs to be overridden, although for the time being we will not be using it.

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
