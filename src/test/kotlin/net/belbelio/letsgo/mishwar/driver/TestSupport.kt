package net.belbelio.letsgo.mishwar.driver

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import backend.BackendData
import backend.BackendStandIn

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment

import java.io.File
import java.net.InetAddress

import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginActivity

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The backend stand-in on port 4567 where api.example points (stubs/hosts), one per test JVM. */
object TestBackend {
    private val host = InetAddress.getByName("api.example").hostAddress
    private val server by lazy { BackendStandIn().start(host = host) }

    /** Replies that stand in for a path's own answer until the next [fresh]. */
    val failures get() = server.failures

    /** The paths called since the last [fresh]. */
    val calls get() = server.calls

    /** Gives the backend fresh sample data and returns it. */
    fun fresh(): BackendData {
        server.failures.clear()
        server.calls.clear()
        server.data = BackendData.load(File(BackendStandIn.DEFAULT_DATA_FILE))
        return server.data
    }

    fun stop() = server.stop()

    fun restart() {
        server.start(host = host)
    }
}

/** Runs the main looper until [condition] holds; network replies arrive from OkHttp's threads. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

fun waitForToast(text: String) = waitUntil("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Dialog.message() = findViewById<TextView>(android.R.id.message)?.text.toString()

/** The map stand-in of the screen's map fragment. */
fun FragmentActivity.googleMap(): GoogleMap {
    var map: GoogleMap? = null
    (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {
        override fun onMapReady(googleMap: GoogleMap) {
            map = googleMap
        }
    })
    return map!!
}

/** Presses a dialog button; the dialog hands the click on through the main looper. */
fun AlertDialog.press(button: Int) {
    getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Opens the login screen and submits the form with [email] and [password]. */
fun tryLogin(email: String, password: String): LoginActivity {
    val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.email).setText(email)
    activity.findViewById<EditText>(R.id.password).setText(password)
    activity.findViewById<TextView>(R.id.login_button).performClick()
    return activity
}

/** Stores a logged-in session for the sample driver with the given id, as a login would. */
fun logInAs(data: BackendData, driverId: Long = 1) {
    val (accessToken, refreshToken) = data.issueTokens(driverId)
    Global.persistence.isLoggedIn = true
    Global.persistence.accessToken = accessToken
    Global.persistence.refreshToken = refreshToken
}
