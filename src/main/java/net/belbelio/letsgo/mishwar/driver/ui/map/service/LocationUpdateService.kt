/*
 * Runs as an Android service that can be both started and bound. When it is started with a true
 * "start" extra, it reports the driver's location to the server and shows a foreground
 * notification for the current car type. Any other start intent drops the foreground notification.
 * Location tracking connects when the service is created and disconnects when it is destroyed, and
 * the helper objects are built lazily on first use.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.google.android.gms.common.api.Status

import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.dto.isInactive
import net.belbelio.letsgo.mishwar.driver.ui.map.DeviceLocationEnabler
import net.belbelio.letsgo.mishwar.driver.ui.map.DeviceLocationManager
import net.belbelio.letsgo.mishwar.driver.ui.map.LocationPermissionManager
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp

class LocationUpdateService : Service() {
    private val binder = LocationUpdateServiceBinder(this)

    private val driverPersistenceManager: DriverPersistenceManagerImp by lazy {
        DriverPersistenceManagerImp(this)
    }

    private val permissionManager: LocationPermissionManager by lazy {
        LocationPermissionManager(this, this::requestLocationPermission)
    }
    private val deviceLocationEnabler: DeviceLocationEnabler by lazy {
        DeviceLocationEnabler(this::requestEnablingLocation, this)
    }
    private val locationManager: DeviceLocationManager by lazy {
        DeviceLocationManager(this, permissionManager, deviceLocationEnabler)
    }
    /**
     * The first access builds locationManager, which in turn pulls in the permission manager and
     * the location enabler, so the whole chain is created here.
     */
    private val locationUpdaterInteractor: LocationUpdaterInteractor by lazy {
        LocationUpdaterInteractor(locationManager, Global.serverCaller, driverPersistenceManager)
    }

    private val driverActiveNotificationManager: DriverActiveNotificationManager by lazy {
        DriverActiveNotificationManager(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which a sticky service receives when the system restarts it, or a missing
        // or false flag goes to stopSendingLocation.
        if (intent?.getBooleanExtra("start", false) == true)
            sendLocation()
        else
            stopSendingLocation()
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    private fun sendLocation() {
        val carType = driverPersistenceManager.currentCarType
        // An inactive car type returns here, before any location is sent or the foreground
        // notification is shown.
        if (carType.isInactive()) {
            Log.w("LocationUpdateService", "current role inactive")
            return
        }
        locationUpdaterInteractor.sendLocation()
        driverActiveNotificationManager.startForeground(carType)
    }

    /**
     * This is public so that clients holding the service through the binder can call it.
     */
    fun stopSendingLocation() {
        driverActiveNotificationManager.stopForeground()
    }

    override fun onCreate() {
        super.onCreate()
        // This pairs with disconnect in onDestroy, so the connection lasts for the whole lifetime
        // of the service.
        locationManager.connect()
    }

    override fun onDestroy() {
        locationManager.disconnect()
        super.onDestroy()
    }

    private fun requestEnablingLocation(status: Status) {

    }

    private fun requestLocationPermission(permissionsArray: Array<String>) {

    }
}
