/*
 * Checks token refresh against a stub that expires access tokens after one second. A request made
 * after expiry must refresh, store the rotated pair and succeed. A refused refresh must end the
 * session and return to sign-in.
 */
package com.mivenex.technician

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.host.HostRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Access tokens live one second here, so a request a little later meets a 401. */
@RunWith(HostRunner::class)
class SessionTest {
    private val backend = StubBackend("--access-ttl", "1")
    private val compose = appComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheRotatedPairStored() = runBlocking {
        backend.signIn()
        val before = Graph.tokenStore.token to Graph.tokenStore.refreshToken
        // Sleeping 1.5 s outlives the one-second access token, so this request first meets a 401
        // and succeeds only after a refresh.
        Thread.sleep(1_500)
        assertEquals(6, Graph.repository.getAssignedPhases().size)
        val after = Graph.tokenStore.token to Graph.tokenStore.refreshToken
        assertNotEquals(before.first, after.first)
        assertNotEquals(before.second, after.second)
        // The spent refresh token is refused, so the stored one is the live pair.
        Thread.sleep(1_500)
        assertEquals(6, Graph.repository.getAssignedPhases().size)
    }

    @Test
    fun aRefusedRefreshEndsTheSessionOnSignIn() {
        backend.signIn()
        launchApp()
        compose.awaitText("2019 Toyota Camry")
        TechApi.setTokens("expired", "revoked")
        var unauthorized = false
        val onUnauthorized = TechApi.onUnauthorized!!
        // Wraps the app's handler instead of replacing it, so the session still ends while the
        // test records the call.
        TechApi.onUnauthorized = { unauthorized = true; onUnauthorized() }
        compose.onNodeWithText("Alerts").performClick()
        // TECHNICIAN is the sign-in screen's heading, shown once the session has ended and the
        // stored token has been cleared.
        compose.awaitText("TECHNICIAN")
        assertTrue(unauthorized)
        assertNull(Graph.tokenStore.token)
    }
}
