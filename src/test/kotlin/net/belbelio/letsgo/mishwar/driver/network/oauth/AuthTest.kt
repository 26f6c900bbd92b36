/*
 * Calls the payment-meta endpoint through Global.serverCaller inside runBlocking, to see whether
 * the stored access token is sent and how a 401 is handled. One test logs in through the real
 * form, then clears the backend's access tokens, so the map screen's first requests get 401 and
 * force a refresh. Afterwards both stored tokens have to be ones the backend knows, and the
 * refresh token must differ from the login's. Another test stores tokens the backend has never
 * issued, so the refresh is refused and the UnauthorizedException reaches the caller.
 */
package net.belbelio.letsgo.mishwar.driver.network.oauth

import android.Manifest
import android.widget.TextView

import com.google.android.material.navigation.NavigationView

import kotlinx.coroutines.experimental.runBlocking

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.UnauthorizedException
import net.belbelio.letsgo.mishwar.driver.logInAs
import net.belbelio.letsgo.mishwar.driver.tryLogin
import net.belbelio.letsgo.mishwar.driver.ui.map.MapsActivity
import net.belbelio.letsgo.mishwar.driver.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 35: the stored token on each request, and the refresh on a 401 while logged in. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Each test instance reloads the backend data, so the tokens from earlier tests are gone.
     */
    private val data = TestBackend.fresh()

    private fun loadPaymentMeta() = runBlocking { Global.serverCaller.getPaymentMeta() }

    @Test
    fun storedTokenGoesWithRequestsOnlyWhileLoggedIn() {
        // Nothing is stored before logInAs, so the request has to be refused.
        assertUnauthorized()
        logInAs(data)
        assertEquals(data.paymentMetaText, loadPaymentMeta().text)
    }

    @Test
    fun refreshAfterALoginUsesTheLoginsRefreshTokenAndTheMapShowsItsData() {
        val app = RuntimeEnvironment.getApplication()
        tryLogin("ahmed@example.com", "secret123")
        waitUntil("login") { Global.persistence.identity != null }
        val loginRefreshToken = Global.persistence.refreshToken
        assertTrue(loginRefreshToken in data.refreshTokens)

        // Invalidates every issued access token while leaving the refresh tokens valid.
        data.accessTokens.clear()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val map = Robolectric.buildActivity(MapsActivity::class.java).setup()
        val header = map.get().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.txt_name)
        // The header shows the balance only after a request succeeds, which here needs the
        // refresh.
        waitUntil("balance") { header.text.toString() == "12.50 SDG" }
        assertTrue(Global.persistence.isLoggedIn)
        assertTrue(Global.persistence.accessToken in data.accessTokens)
        // The refresh replaced the login's refresh token instead of reusing it.
        assertNotEquals(loginRefreshToken, Global.persistence.refreshToken)
        assertTrue(Global.persistence.refreshToken in data.refreshTokens)
        map.pause().stop().destroy()
    }

    @Test
    fun refusedRefreshLetsThe401Through() {
        logInAs(data)
        Global.persistence.accessToken = "expired"
        Global.persistence.refreshToken = "unknown"
        assertUnauthorized()
        // The refused refresh stored nothing new.
        assertEquals("expired", Global.persistence.accessToken)
    }

    private fun assertUnauthorized() {
        // Passes only on UnauthorizedException; a success fails the test, and so does any other
        // exception, which propagates.
        try {
            loadPaymentMeta()
            throw AssertionError("expected a 401")
        } catch (expected: UnauthorizedException) {
        }
    }
}
