/*
 * Asks the Google Directions API for a route between two points and passes the first route's first
 * leg back as a polyline. route(start, end) stores both endpoints, and the inner callback calls
 * route() again through the handler whenever the response is not OK or the request fails, as long
 * as shouldRetry() allows it. Retry delays follow a Fibonacci sequence kept in lastDelayIntervals,
 * which route() does not reset, so the backoff carries on across later calls on the same instance.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map.routing

import android.app.Activity
import android.os.Handler
import android.util.Log
import androidx.core.content.ContextCompat
import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.util.DirectionConverter
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import net.belbelio.letsgo.mishwar.driver.R

class DirectionRouter(
        val activity: Activity,
        val shouldRetry:()->Boolean,
        val onRouteSuccess: (PolylineOptions) -> Unit,
        val usePickupColor: Boolean = true){
    val TAG = this.javaClass.name
    private lateinit var startPoint: LatLng
    private lateinit var endPoint: LatLng
    val handler : Handler by lazy { Handler() }
    /**
     * Holds the last two delays; starting from (0, 1), successive calls return 1, 2, 3, 5, 8
     * seconds.
     */
    var lastDelayIntervals: Pair<Int, Int> = Pair(0, 1)

    // Next Fibonacci step of the retry delay
    fun getDelayInSeconds() :Int {
        val delayInSeconds = lastDelayIntervals.first + lastDelayIntervals.second
        lastDelayIntervals = Pair(lastDelayIntervals.second, delayInSeconds)
        return delayInSeconds
    }

    fun route(startPoint: LatLng, endPoint: LatLng){
        this.startPoint = startPoint
        this.endPoint = endPoint
        route()
    }

    /**
     * Retries call this directly so they reuse the stored endpoints; it needs route(start, end) to
     * have run first, or the lateinit fields throw.
     */
    internal fun route() {

        val request = GoogleDirection.withServerKey(activity.getString(R.string.google_api_key))
                .from(startPoint)
                .to(endPoint)


        request.execute(AutoRetryCallBack(activity))

    }
    companion object {
        const val DIRECTION_SERVER_KEY = "YOUR_DIRECTION_SERVER_KEY"
    }
    inner class AutoRetryCallBack(val activity: Activity):DirectionCallback{
        override fun onDirectionSuccess(direction: Direction, rawBody: String) {
            if (direction.isOK) {
                // Only the first route and its first leg are drawn, in the primary color for
                // pickup and the accent color otherwise.
                val route = direction.routeList[0]
                val leg = route.legList[0]
                val directionPoint = leg.directionPoint
                val polylineOptions = DirectionConverter.createPolyline(activity, directionPoint, 5, ContextCompat.getColor(activity, if(usePickupColor) R.color.colorPrimary else R.color.colorAccent))
                onRouteSuccess(polylineOptions)
            } else {
                Log.e(TAG, "Failed to display route. Error: ${direction.errorMessage}")
                retry()
            }
        }

        override fun onDirectionFailure(t: Throwable) {
             Log.e(TAG, "Failed to display route.")
            t.printStackTrace()
            retry()

        }

        private fun retry() {
            if(shouldRetry()){
                // Seconds become milliseconds through a Long factor, so the third retry waits 3 *
                // 1000L = 3000 ms; when shouldRetry() is false, the failure is only logged.
                handler.postDelayed({ route() }, getDelayInSeconds() * 1000L)
            }
        }
    }
}
