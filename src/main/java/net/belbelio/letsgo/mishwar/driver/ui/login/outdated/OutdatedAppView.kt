/*
 * Shows an outdated-app prompt inside an Activity's layout and sends the user to the store listing
 * for the app's own package. showAppIsOutdated reveals the overlay and the card, and isPermissive
 * decides whether a skip option is offered; skipping hides both again.
 */
package net.belbelio.letsgo.mishwar.driver.ui.login.outdated

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.update.VersionCodeView

class OutdatedAppView(val view: Activity) : VersionCodeView {

    override fun showAppIsOutdated(isPermissive: Boolean) {

        view.findViewById<LinearLayout>(R.id.driverCompletedDialog).visibility = View.VISIBLE
        view.findViewById<CardView>(R.id.outdatedAppCardView).visibility = View.VISIBLE
        // Returning true consumes every touch on the card, so it does not reach views beneath.
        view.findViewById<CardView>(R.id.outdatedAppCardView).setOnTouchListener { _, _ -> true }

        // With isPermissive false the skip text is GONE, leaving the update button as the only way
        // out.
        view.findViewById<TextView>(R.id.skipUpdateTextView).visibility =
                (if (!isPermissive) View.GONE else View.VISIBLE)

        view.findViewById<Button>(R.id.updateAppButton).setOnClickListener {
            openPlayStore()
        }
        view.findViewById<TextView>(R.id.skipUpdateTextView).setOnClickListener {
            view.findViewById<LinearLayout>(R.id.driverCompletedDialog).visibility = View.GONE
            view.findViewById<CardView>(R.id.outdatedAppCardView).visibility = View.GONE
        }
    }

    private fun openPlayStore() {
        val appPackageName = view.packageName
        // The market URI opens the store app; if no activity can handle it, the web listing URL is
        // opened instead.
        try {
            view.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
            )
        } catch (anfe: ActivityNotFoundException) {
            view.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
            )

        }
    }
}
