/*
 * Drives the driver sign-in screen. On create it wires a presenter and interactor, then sends the
 * typed email, password and app version code to the presenter. It reacts to the presenter's
 * callbacks by switching between a progress bar and the login form, and by showing toasts or
 * dialogs. showProgressBar and showLoginLayout are the only switches between those two states. A
 * successful login hands over to the map screen and closes this one.
 */
package net.belbelio.letsgo.mishwar.driver.ui.login

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.update.VersionCodePresenter
import net.belbelio.letsgo.mishwar.driver.ui.login.outdated.OutdatedAppView
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity
import net.belbelio.letsgo.mishwar.driver.ui.map.persistence.DriverPersistenceManagerImp

import org.jetbrains.anko.alert
import org.jetbrains.anko.browse

class LoginActivity : AppCompatActivity(), LoginView {
    private lateinit var presenter: LoginPresenter
    private val versionCodePresenter by lazy {
        VersionCodePresenter(OutdatedAppView(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The presenter and interactor refer to each other: the interactor is built around the
        // presenter and then assigned back. That assignment has to happen before onViewLoaded
        // below, or the presenter has no interactor to call.
        presenter = LoginPresenter(this)
        val persistence = Global.persistence
        val driverPersistenceManager = DriverPersistenceManagerImp(this)
        val serverCaller = Global.serverCaller
        val interactor = LoginInteractor(presenter, persistence, driverPersistenceManager, serverCaller)
        presenter.setInteractor(interactor)

        // Start in the form state so the progress bar stays hidden until login is tapped.
        showLoginLayout()

        val activity = findViewById<ConstraintLayout>(R.id.activity)
        val loginButton = activity.findViewById<Button>(R.id.login_button)
        loginButton.setOnClickListener { login() }
        val termsAndConditions = activity.findViewById<TextView>(R.id.termsAndConditions)
        termsAndConditions.setOnClickListener { browse("http://rides.example/terms")}
        // Runs last in setup, so any callback it triggers finds the layout and click listeners
        // already in place.
        presenter.onViewLoaded()
        forgetPasswordAction()
    }


    /**
     * The dialog's positive button opens the dialer with a fixed number filled in; ACTION_DIAL
     * only fills in the number and places no call. The close button only dismisses the dialog.
     */
    private fun forgetPasswordAction() {
        findViewById<TextView>(R.id.forgetPassword).setOnClickListener {
            alert(getString(R.string.send_us_on_whatsapp), getString(R.string.reset_password_contact)) {
                positiveButton(getString(R.string.call)) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:5555")
                    startActivity(intent)
                }
                negativeButton(getString(R.string.close)) {}
            }.show()
        }
    }


    /**
     * finish drops this screen from the back stack, so Back from the map does not return to login.
     * The intent is built first, and startActivity still works after finish.
     */
    override fun onLoggedInSuccessfully() {
        val intent = Intent(this, MapsActivity::class.java)
        finish()
        startActivity(intent)
    }

    /**
     * Switches to the progress state first; the fields are still read even though the form is now
     * hidden. The app's own version code goes with the credentials, and if the package lookup
     * fails, 1 is sent instead.
     */
    override fun login() {
        showProgressBar()
        val activity = findViewById<ConstraintLayout>(R.id.activity)
        val emailView = activity.findViewById<EditText>(R.id.email)
        val email = emailView.text.toString()
        val passwordView = activity.findViewById<EditText>(R.id.password)
        val password = passwordView.text.toString()
        val versionCode = try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            1
        }
        presenter.login(email, password, versionCode)
    }

    /**
     * Inserts at position 0, so text already in the field is kept after the cached name rather
     * than replaced.
     */
    override fun showCachedLoggedInUsername(cachedLoggedInUsername: String) {
        val activity = findViewById<ConstraintLayout>(R.id.activity)
        val emailView = activity.findViewById<EditText>(R.id.email)
        emailView.text.insert(0, cachedLoggedInUsername)
    }

    /**
     * Each failure callback from here on restores the form before its toast, which undoes the
     * showProgressBar call made in login.
     */
    override fun invalidData(errorMessage: String) {
        showLoginLayout()
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onUnauthenticated() {
        showLoginLayout()
        Toast.makeText(this, R.string.no_account_with_credentials, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the same message as onUnauthenticated, so the driver cannot tell the two cases apart.
     */
    override fun onUnauthorized() {
        showLoginLayout()
        Toast.makeText(this, R.string.no_account_with_credentials, Toast.LENGTH_SHORT).show()
    }

    override fun invalidRequest() {
        showLoginLayout()
        Toast.makeText(this, R.string.invalid_request, Toast.LENGTH_SHORT).show()
    }

    override fun onUnknownErrorOccurred() {
        showLoginLayout()
        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
    }

    override fun onConnectionError() {
        showLoginLayout()
        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show()
    }

    /**
     * The form is set to GONE, so it takes no space while the progress bar shows. showLoginLayout
     * is the exact inverse.
     */
    override fun showProgressBar() {
        findViewById<ConstraintLayout>(R.id.activity).findViewById<ProgressBar>(R.id.progress_bar_login).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.activity).findViewById<ConstraintLayout>(R.id.login_view).visibility = View.GONE
    }

    override fun showLoginLayout() {
        findViewById<ConstraintLayout>(R.id.activity).findViewById<ProgressBar>(R.id.progress_bar_login).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.activity).findViewById<ConstraintLayout>(R.id.login_view).visibility = View.VISIBLE
    }

    /**
     * The update button first tries the store app's market URI. If no activity can handle it, the
     * ActivityNotFoundException falls back to the store's web page for the same package. The
     * support button dials the same number as the forgotten-password dialog.
     */
    override fun showOutdatedVersion() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.outdated_version_title))
        builder.setMessage(R.string.outdated_version_message)
        builder.setPositiveButton(getString(R.string.update_app)) { _, _ ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }
        builder.setNegativeButton(getString(R.string.contact_support)) { _, _ ->
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:5555")
            startActivity(intent)
        }
        builder.show()
    }
}
