/*
 * Re-arms the location alarm after a reboot, because AlarmManager schedules do not survive one.
 * This only happens when a user is logged in and the stored car type is not inactive; any other
 * broadcast action is ignored.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.belbelio.letsgo.mishwar.driver.commons.PersistenceManagerImplementation
import net.belbelio.letsgo.mishwar.driver.commons.dto.isInactive
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp

//BroadcastReceiver to restart the alarm when the device boots.
class AutoStart : BroadcastReceiver() {
    private var alarm = Alarm()

    override fun onReceive(context: Context, intent: Intent) {
        // Both persistence managers are created on every broadcast, before the action is checked.
        val persistenceManager = PersistenceManagerImplementation()
        val driverImp = DriverPersistenceManagerImp(context)
        if (intent.action == "android.intent.action.BOOT_COMPLETED") {
            // restart dead alarm
            if (persistenceManager.isLoggedIn && !driverImp.currentCarType.isInactive()) {
                alarm.setAlarm(context)
            }
        }
    }
}
