/*
 * Forwards countdown ticks and the finish to NewRequestActivity, turning the remaining
 * milliseconds into whole seconds.
 */
package net.belbelio.letsgo.mishwar.driver.ui.request

import android.os.CountDownTimer

class AcceptCountDownTimer(
    val newRequestActivity: NewRequestActivity,
    val millisInFuture: Long,
    interval: Long
) : CountDownTimer(millisInFuture, interval) {

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 19999 ms left is reported as 19 seconds.
        newRequestActivity.onTick((millisUntilFinished / 1000).toInt())
    }

    override fun onFinish() {
        newRequestActivity.onTimerFinish()
    }
}
