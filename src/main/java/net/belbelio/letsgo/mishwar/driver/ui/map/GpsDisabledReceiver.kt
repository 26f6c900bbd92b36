/*
 * Reopens the map screen whenever location providers change, but only for a logged-in driver whose
 * current car type is not inactive.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.text.Regex
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.dto.isInactive
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp

class GpsDisabledReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The whole action string must match the pattern, so other broadcasts are ignored.
        if (Regex("android.location.PROVIDERS_CHANGED") matches intent.action) {
            val persistenceManager = DriverPersistenceManagerImp(context)
            if (Global.persistence.isLoggedIn && !persistenceManager.currentCarType.isInactive()) {
                val activityIntent = Intent(context, MapsActivity::class.java)
                // CLEAR_TASK only takes effect together with NEW_TASK, which a receiver context
                // also needs to start an activity; together they restart MapsActivity in a fresh
                // task.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(activityIntent)
            }
        }
    }
}
