/*
 * Routes taps in the map screen's navigation drawer to MapsActivity and opens or closes that
 * drawer on its start edge. setupDrawer must run first: it wires the menu icon toggle and
 * registers this object as the item listener, so each selected menu item then calls one
 * MapsActivity method.
 */
package net.belbelio.letsgo.mishwar.driver.ui.map

import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.belbelio.letsgo.mishwar.driver.R

class DrawerManager(val view: MapsActivity) : NavigationView.OnNavigationItemSelectedListener {
    /**
     * Each menu id maps to one MapsActivity action; an id not listed here falls through and does
     * nothing.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_about -> {
                view.navigateToAboutActivity()
            }
            R.id.nav_dashboard -> {
                view.navigateToDashboardActivity()
            }
            R.id.nav_general_info -> {
                view.navigateToGeneralInfo()
            }
            R.id.nav_hide_request -> {
                view.hideCurrentRequest()
            }
            R.id.nav_incoming_requests -> {
                view.navigateToIncomingRides()

            }
            R.id.nav_logout -> {
                view.logout()
            }
            R.id.nav_previous_requests -> {
                view.navigateToPreviousRides()

            }
        }

        // Returning false tells NavigationView not to show the tapped item as selected, so no
        // entry stays highlighted.
        return false
    }

    fun setupDrawer(drawer_layout: DrawerLayout, nav_view: NavigationView) {
        // The icon is looked up inside the drawer layout itself; one tap opens a closed drawer and
        // closes an open one.
        drawer_layout.findViewById<ImageView>(R.id.menuIcon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (drawer_layout.isDrawerOpen(Gravity.START)) {
                    drawer_layout.closeDrawer(Gravity.START)
                } else {
                    drawer_layout.openDrawer(Gravity.START)
                }
            }
        })
        nav_view.setNavigationItemSelectedListener(this)
    }

    /**
     * Closes only when open, so calling it on a closed drawer has no effect.
     */
    fun closeDrawer(drawer_layout: DrawerLayout) {
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        }
    }

}
