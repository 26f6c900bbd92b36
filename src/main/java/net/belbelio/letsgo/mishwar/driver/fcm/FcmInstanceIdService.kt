/*
 * When the Firebase instance ID token refreshes, logs the new token and sends it to the server
 * through the shared server caller.
 */
package net.belbelio.letsgo.mishwar.driver.fcm

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

import net.belbelio.letsgo.mishwar.driver.commons.Global

class FcmInstanceIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token
        // The !! throws here if the token is null, so a null token never reaches the server.
        Log.d(TAG, "Refreshed token: ${refreshedToken!!}")

        sendRegistrationToServer(refreshedToken)
    }

    private fun sendRegistrationToServer(token: String) {
        Global.serverCaller.updateFcmToken(token, MockNetworkInteractor())
    }

    companion object {

        private var TAG = "MyFirebaseIIDService"
    }
}
