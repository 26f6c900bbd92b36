/*
 * Tests PreviousRidesActivity in both of its modes, chosen by the show_previous_requests extra
 * that open sets. Each test resets the backend, logs in as the driver and builds the activity.
 * rows waits for the adapter to load, then lays the RecyclerView out so its view holders exist,
 * and the assertions compare their text, their status dot colour and the details intent that a row
 * tap starts. The second test covers the error paths: refused tokens lead to the login screen, and
 * a stopped backend leads to a connection toast.
 */
package net.belbelio.letsgo.mishwar.driver.ui.previous_rides

import android.content.Intent
import android.graphics.drawable.GradientDrawable

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView


import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginActivity
import net.belbelio.letsgo.mishwar.driver.waitUntil

import com.google.gson.Gson

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 27: the previous and incoming rides lists. */
@RunWith(RobolectricTestRunner::class)
class PreviousRidesActivityTest {

    /**
     * true lists previous rides and false lists incoming ones.
     */
    private fun open(showPrevious: Boolean): PreviousRidesActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PreviousRidesActivity::class.java)
            .putExtra("show_previous_requests", showPrevious)
        return Robolectric.buildActivity(PreviousRidesActivity::class.java, intent).setup().get()
    }

    private fun PreviousRidesActivity.rows(count: Int): List<PreviousRequestsAdapter.ViewHolder> {
        val list = findViewById<RecyclerView>(R.id.previous_requests_rec_view)
        // Waits because the list fills from an asynchronous backend call; the explicit measure and
        // 1080 by 1920 layout make the RecyclerView bind rows, since
        // findViewHolderForAdapterPosition returns null for unbound positions and the cast would
        // then throw.
        waitUntil("$count rides") { list.adapter?.itemCount == count }
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until count).map { list.findViewHolderForAdapterPosition(it) as PreviousRequestsAdapter.ViewHolder }
    }

    /**
     * Reads the default colour of the status view's GradientDrawable background, which differs by
     * ride status.
     */
    private fun PreviousRequestsAdapter.ViewHolder.dotColor() = (status.background as GradientDrawable).color!!.defaultColor

    private fun color(id: Int) = ContextCompat.getColor(RuntimeEnvironment.getApplication(), id)

    @Test
    fun previousAndIncomingListsShowTheDriversRides() {
        val data = TestBackend.fresh()
        logInAs(data)
        val previous = open(showPrevious = true)
        assertEquals("Previous requests", previous.findViewById<Toolbar>(R.id.toolbar).title)
        // Previous rides come back cancelled first, with a red dot, then completed, with a green
        // one.
        val (cancelled, completed) = previous.rows(2)
        assertEquals("Al Mogran", cancelled.pickup.text.toString())
        assertEquals("180", cancelled.price.text.toString())
        assertEquals(color(R.color.red_500), cancelled.dotColor())
        assertEquals("Souq Al Arabi, Khartoum", completed.pickup.text.toString())
        assertEquals(color(R.color.green_500), completed.dotColor())

        // Ride 103's pickup gets a newline and a time five minutes in the past; its row should
        // show the newline as a space and the relative time 5 minutes ago.
        data.ride(103)!!.apply { pickupAddress = "Riyadh,\nKhartoum"; time = System.currentTimeMillis() - 5 * 60_000 }
        // Assigning ride 105 to driver 1 adds it to the incoming list, where its price shows as
        // metered ride.
        data.ride(105)!!.driverId = 1
        val incoming = open(showPrevious = false)
        assertEquals("Incoming requests", incoming.findViewById<Toolbar>(R.id.toolbar).title)
        val (metered, recent) = incoming.rows(2)
        assertEquals("metered ride", metered.price.text.toString())
        assertEquals("Riyadh, Khartoum", recent.pickup.text.toString())
        assertEquals("5 minutes ago", recent.date.text.toString())
        assertEquals("200", recent.price.text.toString())

        // A row tap starts SelectedRequestActivity with the ride as JSON in the ride extra, which
        // Gson reads back to id 103.
        recent.linearLayout.performClick()
        val details = shadowOf(incoming).nextStartedActivity
        assertEquals(SelectedRequestActivity::class.java.name, details.component!!.className)
        assertEquals(103L, Gson().fromJson(details.getStringExtra("ride"), RidesListResponse.RidesListDto::class.java).id)
    }

    @Test
    fun refusedTokenOpensLoginAndOtherErrorsShowToasts() {
        val data = TestBackend.fresh()
        logInAs(data)
        // Tokens the backend refuses send the driver to login in a new cleared task and leave them
        // logged out.
        Global.persistence.accessToken = "expired"
        Global.persistence.refreshToken = "expired"
        val activity = open(showPrevious = true)
        waitUntil("login screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertFalse(Global.persistence.isLoggedIn)

        // With the backend stopped, the request fails with a connection error toast; restarting it
        // in finally keeps later tests working even if the wait fails.
        logInAs(data)
        TestBackend.stop()
        try {
            open(showPrevious = false)
            waitUntil("connection error toast") { ShadowToast.getTextOfLatestToast() == "Connection error. Please check your internet connection" }
        } finally {
            TestBackend.restart()
        }
    }
}
