/*
 * Shows a pending ride request to the driver. checkIncomingRequest first clears the
 * incoming-request notification, then reads the stored request and either discards it as stale or
 * opens NewRequestActivity with the ride as JSON plus discount, timing and search-radius extras.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.incomingrequest

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import java.util.Date
import net.belbelio.letsgo.mishwar.driver.fcm.FcmService
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManager
import net.belbelio.letsgo.mishwar.driver.ui.request.NewRequestActivity
import org.jetbrains.anko.intentFor

class IncomingRequestPresenter(private val activity: MapsActivity, private val driverPersistenceManager: DriverPersistenceManager) {
    fun checkIncomingRequest() {
        (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(FcmService.NotificationsIds.INCOMING_REQUEST_ID)
        // Nothing happens when no request is stored. Example: a request stamped 25 seconds ago
        // gives 25 > 20, so it is cleared, while one 20.9 seconds old divides down to 20 and is
        // still shown.
        driverPersistenceManager.incomingRequest?.let {
            // a request older than 20 seconds has expired and is dropped
            if ((Date().time - it.requestTime.time) / 1000 > 20) driverPersistenceManager.incomingRequest = null
            else activity.startActivity(
                activity.intentFor<NewRequestActivity>(
                    "ride" to Gson().toJson(it.rideDs),
                    "discount" to it.discount,
                    "is_now" to it.isNow,
                    "search_radius" to it.searchRadius
                ).apply { this.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) })
        }

    }
}
