/*
 * Asks the server whether this version code is outdated, then switches to the UI context to tell
 * the view which kind of outdated status came back.
 */
package net.belbelio.letsgo.mishwar.driver.commons.update

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.withContext

import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.commons.makeNetworkCall

// Statuses returned by the version check
private const val PERMISSIVELY_OUTDATED=1
private const val OUTDATED=2

class VersionCodePresenter(val view:VersionCodeView) {
    fun checkVersionCode(versionCode:Int) {
        makeNetworkCall {
            val response=ServerCaller().checkVersionCode(versionCode)
            withContext(UI){
                // Any status other than 1 or 2 leaves the view untouched; status 1 passes true and
                // status 2 passes false.
                when(response.status){
                    PERMISSIVELY_OUTDATED-> view.showAppIsOutdated(true)
                    OUTDATED->  view.showAppIsOutdated(false)
                }
            }
        }
    }
}
