package net.belbelio.letsgo.mishwar.driver.commons

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

/**
 * Runs [job] off the UI thread. [actionBefore] runs first on the UI thread, [actionOnError] when
 * the job fails (the ServerCaller exceptions), and [actionAfter] always runs last.
 */
fun makeNetworkCall(
        actionBefore: () -> Unit = {},
        actionAfter: () -> Unit = {},
        actionOnError: () -> Unit = {},
        job: suspend () -> Unit
) = GlobalScope.launch(UI) {
    actionBefore()
    try {
        withContext(CommonPool) { job() }
    } catch (exception: Exception) {
        actionOnError()
    } finally {
        actionAfter()
    }
}
