/*
 * Starts and stops periodic location sending by driving an Alarm with the stored context.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.content.Context
import net.belbelio.letsgo.mishwar.driver.commons.dto.CarTypeDto
import net.belbelio.letsgo.mishwar.driver.ui.map.service.Alarm

class LocationUpdateServiceConnection(val context: Context) {

    private var carTypeDto: CarTypeDto? = null
    private var alarm: Alarm = Alarm()

    fun startSendingLocationPeriodically(carTypeDto: CarTypeDto) {
        this.carTypeDto = carTypeDto
        // Cancelling first means each start call resets the alarm.
        alarm.cancelAlarm(context)
        alarm.setAlarm(context)

    }

    fun stopSendingLocation() {
        alarm.cancelAlarm(context)

    }


}
