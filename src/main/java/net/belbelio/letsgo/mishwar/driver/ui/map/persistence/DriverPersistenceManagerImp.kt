/*
 * Backs DriverPersistenceManager with SharedPreferences, storing each value under its own key,
 * mostly as Gson JSON, while identity is delegated to Global.persistence. Getters read and parse
 * on every access with no caching. Setters write through one shared editor with apply(), so a
 * following read sees the new value. Clearing the ongoing ride also resets the stored route.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.persistence

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.PersistenceManagerImplementation
import net.belbelio.letsgo.mishwar.driver.commons.data.IncomingRequestDs
import net.belbelio.letsgo.mishwar.driver.commons.data.RideDs
import net.belbelio.letsgo.mishwar.driver.commons.driver.DriverDto
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto

class DriverPersistenceManagerImp(context: Context) : DriverPersistenceManager {
    override var identity: DriverDto?
        get() = Global.persistence.identity
        set(value) {
            Global.persistence.identity = value
        }
    override var ongoingRide: RideDs?
        get() = Gson().fromJson(sharedPreferences.getString(ONGOING_RIDE, null), RideDs::class.java)
        set(value) {
            editor.putString(ONGOING_RIDE, Gson().toJson(value)).apply()
            // Resetting the route here makes the route getter fall back to a pair of nulls once
            // the ride is gone.
            if (value == null) {
                ongoingRideRouteOptions = Pair(null, null)
            }
        }

    override var discount: Int
        get() = sharedPreferences.getInt(DISCOUNT, 0)
        set(value) {
            editor.putInt(DISCOUNT, value).apply()
        }
    override var ongoingRideRouteOptions: Pair<PolylineOptions?, PolylineOptions?>
        get() = Gson().fromJson(
            sharedPreferences.getString(
                ONGOING_RIDE_ROUTE_OPTIONS,
                Gson().toJson(Pair(null, null))
            ), object : TypeToken<Pair<PolylineOptions?, PolylineOptions?>>() {}.type
        )
        set(value) {
            editor.putString(ONGOING_RIDE_ROUTE_OPTIONS, Gson().toJson(value)).apply()
        }
    override var incomingRequest: IncomingRequestDs?
        get() {
            val json = sharedPreferences.getString(INCOMING_REQUEST, null)
            json?.let { return Gson().fromJson(it, IncomingRequestDs::class.java) }
            return null
        }
        set(value) {
            editor.putString(INCOMING_REQUEST, Gson().toJson(value)).apply()
        }
    override var ongoingRideStatus: OngoingRideStatus
        get() = OngoingRideStatus.valueOf(sharedPreferences.getString(UI_STATUS, OngoingRideStatus.noRide.name))
        set(value) {
            editor.putString(UI_STATUS, value.name).apply()
        }
    /**
     * Defaults to CarTypeDto.Inactive when nothing has been stored.
     */
    override var currentCarType: CarTypeDto
        get() {
            val json = sharedPreferences.getString(CURRENT_ROLE, null)
            json?.let {
                return Gson().fromJson(it, CarTypeDto::class.java)
            }
            return CarTypeDto.Inactive
        }
        set(value) {
            editor.putString(CURRENT_ROLE, Gson().toJson(value)).apply()
        }

    companion object {
        private const val ONGOING_RIDE = "ONGOING_RIDE"
        private const val DISCOUNT = "DISCOUNT"
        private const val ONGOING_RIDE_ROUTE_OPTIONS = "ONGOING_RIDE_ROUTE_OPTIONS"
        private const val INCOMING_REQUEST = "INCOMING_REQUEST"
        private const val UI_STATUS = "UI_STATUS"
        private const val CURRENT_ROLE = "CURRENT_ROLE"
    }

    /**
     * Declared last but still set in the constructor before any accessor runs, as the overridden
     * properties have custom accessors and no backing fields.
     */
    private val sharedPreferences =
        context.getSharedPreferences(PersistenceManagerImplementation.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One editor is reused for every write.
     */
    @SuppressLint("CommitPrefEdits")
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()
}
