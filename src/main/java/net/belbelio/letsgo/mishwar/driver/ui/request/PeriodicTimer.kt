/*
 * Runs a callback at once and then every interval milliseconds on the creating thread's Handler
 * until stopped. Because start stops first, repeated starts keep a single chain.
 */
package net.belbelio.letsgo.mishwar.driver.ui.request

import android.os.Handler

class PeriodicTimer(private val runnableCode: () -> Unit, private val interval: Long) {

    private val handler: Handler = Handler()

    private val localRunnableCode = object : Runnable {

        override fun run() {
            runnableCode()
            // Reposting after the callback makes each interval count from the end of the previous
            // run.
            handler.postDelayed(this, interval)
        }
    }

    fun start() {
        stop()
        localRunnableCode.run()
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
    }
}
