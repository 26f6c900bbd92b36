package net.belbelio.letsgo.mishwar.driver.network.oauth

import kotlinx.coroutines.experimental.runBlocking

import net.belbelio.letsgo.mishwar.driver.TestBackend
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.UnauthorizedException
import net.belbelio.letsgo.mishwar.driver.logInAs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 35: the stored token on each request, and the refresh on a 401 while logged in. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val data = TestBackend.fresh()

    private fun loadPaymentMeta() = runBlocking { Global.serverCaller.getPaymentMeta() }

    @Test
    fun storedTokenGoesWithRequestsOnlyWhileLoggedIn() {
        assertUnauthorized()
        logInAs(data)
        assertEquals(data.paymentMetaText, loadPaymentMeta().text)
    }

    @Test
    fun acceptedRefreshStoresBothTokensAndRetries() {
        logInAs(data)
        val refreshToken = Global.persistence.refreshToken
        Global.persistence.accessToken = "expired"
        assertEquals(data.paymentMetaText, loadPaymentMeta().text)
        assertTrue(Global.persistence.accessToken in data.accessTokens)
        assertNotEquals(refreshToken, Global.persistence.refreshToken)
        assertTrue(Global.persistence.refreshToken in data.refreshTokens)
    }

    @Test
    fun refusedRefreshLetsThe401Through() {
        logInAs(data)
        Global.persistence.accessToken = "expired"
        Global.persistence.refreshToken = "unknown"
        assertUnauthorized()
        assertEquals("expired", Global.persistence.accessToken)
    }

    private fun assertUnauthorized() {
        try {
            loadPaymentMeta()
            throw AssertionError("expected a 401")
        } catch (expected: UnauthorizedException) {
        }
    }
}
