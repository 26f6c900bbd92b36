package net.belbelio.letsgo.mishwar.driver.ui.about

import android.content.Intent
import android.view.View
import android.widget.TextView

import net.belbelio.letsgo.mishwar.driver.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 34: the about screen. */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun aboutShowsTheVersionAndOpensLinksAndTheDialer() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Rideshare Driver v1.0", activity.findViewById<TextView>(R.id.appVersion).text.toString())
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
}
