/*
 * Shows the app's about screen, locked to portrait orientation. The website and social icons open
 * their links in a browser through Anko's browse. The support row opens the dialer, and a text
 * view shows the installed version name. setupToolbar must run after setContentView, because it
 * looks up views from the inflated layout.
 */
package net.belbelio.letsgo.mishwar.driver.ui.about

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.belbelio.letsgo.mishwar.driver.R
import org.jetbrains.anko.browse

class AboutActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setupToolbar()
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        var view = findViewById<RelativeLayout>(R.id.websiteView)
        // browse hands the URL to an external activity, so the app itself loads nothing.
        view.setOnClickListener({ browse("http://www.rideshare.example") })

        var imageFacebook = findViewById<ImageView>(R.id.imageFacebookIcon)
        imageFacebook.setOnClickListener({ browse("https://facebook.com/rideshare/") })


        var imageTwitter = findViewById<ImageView>(R.id.imageTwitterIcon)
        imageTwitter.setOnClickListener({ browse("https://www.twitter.com/rideshare/") })


        val callLayout = findViewById<LinearLayout>(R.id.callSupport)
        callLayout.setOnClickListener {
            // ACTION_DIAL only fills in the dialer, so the user must still confirm the call and no
            // call permission is needed.
            val dialIntent = Intent(Intent.ACTION_DIAL)
            dialIntent.data = Uri.parse("tel:" + 5550)
            startActivity(dialIntent)
        }

        // If the package lookup fails, the version label is left empty instead of crashing the
        // screen.
        val versionText = try {
            String.format("Rideshare Driver v%s", packageManager.getPackageInfo(packageName, 0).versionName)

        } catch (e: PackageManager.NameNotFoundException) {

            e.printStackTrace()

            ""
        }

        val txtVersion = findViewById<TextView>(R.id.appVersion)
        txtVersion.text = versionText
    }

    private fun setupToolbar() {
        var aboutLayout = findViewById<RelativeLayout>(R.id.aboutLayout)
        // The toolbar is looked up inside aboutLayout and then made the support action bar, so the
        // up button can be enabled.
        var toolbar = aboutLayout.findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

    }
}
