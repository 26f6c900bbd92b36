/*
 * Checks a cold start: the application object is DriverApp, it has created one notification
 * channel per entry of the app's own channel list, and it has subscribed to the drivers' topic. It
 * then checks that the launcher intent opens the login screen with its email, password and button
 * visible. Finally it renders that screen to a PNG and prints every visible text with its hint.
 */
package net.belbelio.letsgo.mishwar.driver

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File

import net.belbelio.letsgo.mishwar.driver.fcm.FcmConstants
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.service.notificationChannels

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Job 1, and the start command: DriverApp and the launcher screen as Android starts them, against
 * the backend stand-in; writes target/start-screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsAndShowsTheLoginForm() {
        // Clears the backend's failures and call log and reloads its data, so earlier tests in the
        // same JVM leave nothing behind.
        TestBackend.fresh()
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is DriverApp)
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(notificationChannels.size, notificationManager.notificationChannels.size)
        assertTrue(FcmConstants.DRIVERS_TOPIC in FirebaseMessaging.getInstance().topics)

        // Resolves the manifest's launcher activity; the !! fails the test if none is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component?.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        for (id in listOf(R.id.email, R.id.password, R.id.login_button)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }

        val root = activity.window.decorView
        // Takes the decor view's laid-out size from setup(); createBitmap throws if either side is
        // zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the test run's working directory; PNG is lossless, so the
        // quality of 100 has no effect.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        printShownTexts(root)
    }

    private fun printShownTexts(view: View) {
        // Buttons are TextViews too, so their labels print; a null hint prints as nothing.
        if (view is TextView && view.isShown) println("${view.javaClass.simpleName}: ${view.text} ${view.hint ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printShownTexts(view.getChildAt(i))
    }
}
