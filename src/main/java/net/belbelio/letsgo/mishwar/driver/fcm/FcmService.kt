/*
 * Turns Firebase data messages for the driver app into local state changes, notifications and
 * screen launches. onMessageReceived reads the "status" key and hands the whole message to one
 * private handler; keys other than those listed are ignored. Handlers that touch a ride first
 * require a logged-in driver, then compare the message's request_id with the stored ongoing ride
 * and only change that ride when they match. State changes go through the two lazily created
 * persistence objects, and open screens learn of them through EventBus events. Every notification
 * is built by showNotificationWithIntent, and sendNotification wraps it to choose between the map
 * and previous-rides screens.
 */
package net.belbelio.letsgo.mishwar.driver.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import java.util.Date

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.data.IncomingRequestDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideStatus
import net.belbelio.letsgo.mishwar.driver.commons.data.RideType
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.isInactive
import net.belbelio.letsgo.mishwar.driver.fcm.ridecancel.OpenRideDestinationChangedEvent
import net.belbelio.letsgo.mishwar.driver.fcm.ridecancel.OpenRidePriceChangedEvent
import net.belbelio.letsgo.mishwar.driver.fcm.ridecancel.RideCancelledEvent
import net.belbelio.letsgo.mishwar.driver.ui.broadcast.BroadcastMessageActivity
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManager
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp
import net.belbelio.letsgo.mishwar.driver.ui.map.service.Alarm
import net.belbelio.letsgo.mishwar.driver.ui.map.service.DefaultNotificationChannel
import net.belbelio.letsgo.mishwar.driver.ui.previous_rides.PreviousRidesActivity
import net.belbelio.letsgo.mishwar.driver.ui.request.NewRequestActivity

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor

class FcmService : FirebaseMessagingService() {

    /**
     * Incoming-request notifications use id 3 while the others default to 5, so a new request
     * replaces only the previous request notification.
     */
    object NotificationsIds {
        const val INCOMING_REQUEST_ID = 3
    }

    /**
     * Broadcast sub_version values that get a dedicated target screen; any other value opens the
     * generic broadcast screen.
     */
    object BroadcastSubVersions {
        const val RIDE_DISPATCHED = "0"
    }


    private val TAG = javaClass.name
    private val persistenceManager by lazy { Global.persistence }
    private val driverPersistenceManager by lazy { DriverPersistenceManagerImp(this) as DriverPersistenceManager }
    /**
     * Data messages without a "status" key, or with a status not matched below, cause no action;
     * the notification payload is only logged.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            if (remoteMessage.data["status"] == null) return
            val status = remoteMessage.data["status"]
            when (status) {
                FcmConstants.NEW_REQUEST -> startNewRequestActivity(remoteMessage)
                FcmConstants.PASSENGER_CANCELLED -> onRideCancelled(remoteMessage)
                FcmConstants.OPEN_RIDE_DEST_CHANGED -> onRideDestSet(remoteMessage)
                FcmConstants.OPEN_RIDE_PRICE -> onRidePriceChanged(remoteMessage)
                FcmConstants.SET_ACTIVE -> onSetActive()
                FcmConstants.BASE_URL_CHANGED -> updateBaseUrl(remoteMessage)
                FcmConstants.LOGOUT -> logout()
                FcmConstants.BROADCAST_MESSAGE -> processBroadcastMessage(remoteMessage)
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification?.body)
        }
    }

    /**
     * Re-arms the Alarm only for a logged-in driver whose current car type is not inactive;
     * otherwise it returns without touching the alarm.
     */
    private fun onSetActive() {

        if (!persistenceManager.isLoggedIn || driverPersistenceManager.currentCarType.isInactive())
            return

        val alarm = Alarm()
        alarm.cancelAlarm(this)
        alarm.setAlarm(this)
    }

    private fun processBroadcastMessage(remoteMessage: RemoteMessage) {
        // Both title and body are required; if either is missing, no notification is shown.
        val title = remoteMessage.data["title"] ?: return
        val body = remoteMessage.data["body"] ?: return
        when (remoteMessage.data["sub_version"]) {
            BroadcastSubVersions.RIDE_DISPATCHED -> {
                val intent = intentFor<PreviousRidesActivity>("show_previous_requests" to false)
                showNotificationWithIntent(title, body, intent)
            }
            else -> {
                val intent = intentFor<BroadcastMessageActivity>(
                    "title" to title,
                    "body" to body
                )
                // Only this branch adds NEW_TASK; the ride-dispatched intent is passed on without
                // extra flags.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                showNotificationWithIntent(title, body, intent)
            }
        }
    }

    private fun updateBaseUrl(remoteMessage: RemoteMessage) {
        // A missing "url" leaves the stored base URL unchanged; the value is stored as received.
        val url = remoteMessage.data["url"] ?: return
        persistenceManager.baseUrl = url
    }

    private fun onRideDestSet(remoteMessage: RemoteMessage) {
        if (!persistenceManager.isLoggedIn) return
        // A request_id that is present but not numeric throws NumberFormatException here, unlike
        // the toLongOrNull in onRidePriceChanged.
        val requestId = remoteMessage.data["request_id"]?.toLong() ?: return
        // False when there is no ongoing ride, since a null id never equals a Long.
        val isCurrentRide = requestId == driverPersistenceManager.ongoingRide?.id
        // The notification is sent before the payload is checked, so it appears even if the fields
        // below are missing.
        sendNotification(getString(R.string.destination_change), getString(R.string.passenger_changed_destination), !isCurrentRide)
        if (isCurrentRide) {

            // Each return inside apply leaves onRideDestSet entirely, so a missing lat, lng or
            // address keeps the stored ride and posts no event.
            val newRide = driverPersistenceManager.ongoingRide?.copy()?.apply {

                destLat = remoteMessage.data["lat"]?.toDouble() ?: return
                destLng = remoteMessage.data["lng"]?.toDouble() ?: return
                destAddress = remoteMessage.data["address"] ?: return
            }
            driverPersistenceManager.ongoingRide = newRide
            // Keeps the first stored route option and clears the second.
            driverPersistenceManager.ongoingRideRouteOptions = driverPersistenceManager.ongoingRideRouteOptions.first to null
            EventBus.getDefault().post(OpenRideDestinationChangedEvent())
        }
    }

    private fun onRidePriceChanged(remoteMessage: RemoteMessage) {
        if (!persistenceManager.isLoggedIn) return
        // A missing or non-numeric price becomes null and is still written to the ride; a missing
        // discount is stored as 0.
        val newPrice = remoteMessage.data["price"]?.toIntOrNull()
        val newDiscount = remoteMessage.data["discount"]?.toIntOrNull()
        val requestId = remoteMessage.data["request_id"]?.toLongOrNull() ?: return
        val currentRideId = driverPersistenceManager.ongoingRide?.id
        // Price changes for other requests are dropped silently, with no notification.
        if (requestId == currentRideId) {
            val newRide = driverPersistenceManager.ongoingRide?.copy()?.apply {
                price = newPrice
            }
            driverPersistenceManager.discount = newDiscount ?: 0
            driverPersistenceManager.ongoingRide = newRide
            EventBus.getDefault().post(OpenRidePriceChangedEvent())
        }
    }

    /**
     * For the ongoing ride the notification opens the map; for any other request it opens the
     * previous-rides screen.
     */
    private fun onRideCancelled(remoteMessage: RemoteMessage) {
        if (!persistenceManager.isLoggedIn) return
        val requestId = remoteMessage.data["request_id"]?.toLong() ?: return
        val isCurrentRide = requestId == driverPersistenceManager.ongoingRide?.id
        sendNotification(
            getString(R.string.ride_has_been_canceled),
            getString(R.string.passenger_or_admin_cancelled_ride), !isCurrentRide
        )
        if (isCurrentRide) {
            driverPersistenceManager.ongoingRide = null
            // Both route options are cleared along with the ride so no stale route stays for the
            // next one.
            driverPersistenceManager.ongoingRideRouteOptions = null to null
            EventBus.getDefault().post(RideCancelledEvent())
        }
    }

    /**
     * Builds a RideDs from the payload, stores it as the incoming request, shows a notification
     * and opens NewRequestActivity. Any missing required field returns early, before anything is
     * stored or shown.
     */
    private fun startNewRequestActivity(remoteMessage: RemoteMessage) {
        onSetActive()
        if (!persistenceManager.isLoggedIn) return
        // An unknown ride_type name makes RideType.valueOf throw IllegalArgumentException.
        val isTwoPointRide = RideType.valueOf(remoteMessage.data["ride_type"] ?: return) == RideType.twoPointRide
        val carTypeId = remoteMessage.data["car_type_id"]?.toIntOrNull()
        val carTypeNameAr = remoteMessage.data["car_type_name_ar"]
        val carTypeNameEn = remoteMessage.data["car_type_name_en"]
        // Missing or non-numeric car type fields throw IllegalStateException instead of returning
        // like the other fields.
        if (carTypeId == null || carTypeNameAr == null || carTypeNameEn == null)
            throw IllegalStateException(" carTypeId, carTypeNameAr, carTypeNameEn must not be null")
        val carType = CarTypeDto(carTypeId, carTypeNameEn, carTypeNameAr)
        // Destination and price are required only for two-point rides and are null otherwise.
        // Notes and booking_key default to an empty string. A time of "now" becomes the current
        // Date; any other value is read as epoch milliseconds.
        val ride =
            RideDs(
                remoteMessage.data["pickup_lat"]?.toDouble() ?: return,
                remoteMessage.data["pickup_lng"]?.toDouble() ?: return,
                remoteMessage.data["pickup_address"] ?: return,

                if (isTwoPointRide) remoteMessage.data["dest_lat"]?.toDouble()
                    ?: return else null,

                if (isTwoPointRide) remoteMessage.data["dest_lng"]?.toDouble()
                    ?: return else null,

                if (isTwoPointRide) remoteMessage.data["dest_address"] ?: return else null,

                carType,
                remoteMessage.data["notes"] ?: "",

                if (isTwoPointRide) remoteMessage.data["price"]?.toInt()
                    ?: return else null,

                if (remoteMessage.data["time"] == "now") Date() else remoteMessage.data["time"]?.let { Date(it.toLong()) }
                        ?: return,
                RideStatus.pending,
                remoteMessage.data["passenger_name"] ?: return,
                remoteMessage.data["passenger_phone"] ?: return,
                RideType.valueOf(remoteMessage.data["ride_type"] ?: return),
                remoteMessage.data["booking_key"] ?: "",
                remoteMessage.data["request_id"]?.toLong() ?: return
            )
        // A missing radius becomes 0.0, and the same value goes to both the stored request and the
        // intent.
        val searchRadius = remoteMessage.data["search_radius"]?.toDouble() ?: 0.0
        driverPersistenceManager.incomingRequest =
            IncomingRequestDs(ride, Date(), remoteMessage.data["time"] == "now", remoteMessage.data["discount"]?.toInt(), searchRadius)

        // This notification opens MapsActivity; NewRequestActivity is started directly below.
        sendNotification(
            getString(R.string.received_new_request), getString(R.string.click_to_open), isOpenPreviousActivity = false,
            id = NotificationsIds.INCOMING_REQUEST_ID
        )

        // The ride is passed as Gson JSON, so the receiving screen has to parse it back into a
        // RideDs.
        val intent = intentFor<NewRequestActivity>(
            "ride" to Gson().toJson(ride),
            "discount" to remoteMessage.data["discount"]?.toInt(),
            "is_now" to (remoteMessage.data["time"] == "now"),
            "search_radius" to searchRadius
        )

        // A Service has no task of its own, so starting an activity from here needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // REORDER_TO_FRONT brings an existing NewRequestActivity forward instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)

    }

    private fun logout() {
        // Stored data is deleted before the login screen opens; CLEAR_TASK below removes the app's
        // existing screens.
        persistenceManager.deleteAll()
        val intent = intentFor<LoginActivity>().apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
    }

    /**
     * Every intent built here clears the task, starts a new one and carries
     * show_previous_requests=false, whichever activity it targets.
     */
    private fun sendNotification(
        title: String, messageBody: String, isOpenPreviousActivity: Boolean = false, id: Int = 5
    ) {
        val intent =
            Intent(this, if (isOpenPreviousActivity) PreviousRidesActivity::class.java else MapsActivity::class.java).apply {
                // Assigning flags replaces any earlier value; the next two lines add to it.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("show_previous_requests", false)
            }
        showNotificationWithIntent(title, messageBody, intent, id)
    }

    private fun showNotificationWithIntent(title: String, messageBody: String, intent: Intent, id: Int = 5) {
        // Request code 0 is used for every notification, so a new one replaces the extras of any
        // pending intent for the same activity (UPDATE_CURRENT); ONE_SHOT lets it fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        // Points at the app's bundled incoming_ride raw resource.
        val defaultSoundUri = Uri.parse("android.resource://" + this.packageName + "/" + R.raw.incoming_ride)
        val notificationBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.mishwar_new_logo_cropped)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setChannelId(DefaultNotificationChannel.channelId)


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A notify call with an id already on screen replaces that notification.
        notificationManager.notify(id /* ID of notification */, notificationBuilder.build())
    }
}
