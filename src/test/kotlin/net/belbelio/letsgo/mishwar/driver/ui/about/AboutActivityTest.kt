/*
 * A Robolectric shadow for Activity records the intent passed to navigateUpTo in a companion
 * field. The about-screen tests check the version text, the intent each link or the call button
 * starts, and, with that shadow applied through @Config, that the toolbar's up arrow navigates to
 * the map screen.
 */
package net.belbelio.letsgo.mishwar.driver.ui.about

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/** Takes the up navigation that the system carries out on a phone (Robolectric's has no effect). */
@Implements(Activity::class)
class UpNavigation : ShadowActivity() {
    /**
     * Replaces Activity.navigateUpTo for shadowed activities; returning true reports that the
     * navigation happened.
     */
    @Implementation
    fun navigateUpTo(intent: Intent): Boolean {
        upIntent = intent
        return true
    }

    companion object {
        /**
         * Shared by every instance and never reset, so a value from an earlier test stays until it
         * is overwritten.
         */
        var upIntent: Intent? = null
    }
}

/** Job 34: the about screen. */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun aboutShowsTheVersionAndOpensLinksAndTheDialer() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Rideshare Driver v1.0", activity.findViewById<TextView>(R.id.appVersion).text.toString())
        // Each click starts one activity; nextStartedActivity pops it, so the intents are read
        // back in click order.
        val opened = listOf(R.id.websiteView, R.id.imageFacebookIcon, R.id.imageTwitterIcon, R.id.callSupport).map {
            activity.findViewById<View>(it).performClick()
            shadowOf(activity).nextStartedActivity.let { intent -> intent.action to intent.dataString }
        }
        assertEquals(listOf(
            Intent.ACTION_VIEW to "http://www.rideshare.example",
            Intent.ACTION_VIEW to "https://facebook.com/rideshare/",
            Intent.ACTION_VIEW to "https://www.twitter.com/rideshare/",
            Intent.ACTION_DIAL to "tel:5550"), opened)
    }

    @Test
    @Config(shadows = [UpNavigation::class])
    fun upArrowGoesBackToTheMap() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertEquals(ComponentName(activity, MapsActivity::class.java), UpNavigation.upIntent?.component)
    }
}
