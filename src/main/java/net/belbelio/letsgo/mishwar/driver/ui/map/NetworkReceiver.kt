/*
 * Turns connectivity-change broadcasts into StatusChangedEvent posts on the default EventBus, so
 * subscribers learn the network state without receiving broadcasts themselves. Only the CONNECTED,
 * DISCONNECTED and CONNECTING states are forwarded. Other states, a missing NetworkInfo extra or
 * any other action post nothing.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import net.belbelio.letsgo.mishwar.driver.fcm.ridecancel.StatusChangedEvent
import org.greenrobot.eventbus.EventBus

class NetworkReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if(intent.action == "android.net.conn.CONNECTIVITY_CHANGE"){
            // The NetworkInfo comes from the intent extra, so it describes the network that
            // changed.
            val info = intent.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO);
            if(info != null && info.detailedState == NetworkInfo.DetailedState.CONNECTED)
                EventBus.getDefault().post(StatusChangedEvent(StatusChangedEvent.ONLINE))
            else if(info != null && info.detailedState == NetworkInfo.DetailedState.DISCONNECTED)
                EventBus.getDefault().post(StatusChangedEvent(StatusChangedEvent.OFFLINE))
            else if(info != null && info.detailedState == NetworkInfo.DetailedState.CONNECTING)
                EventBus.getDefault().post(StatusChangedEvent(StatusChangedEvent.CONNECTING))
        }
    }
}
