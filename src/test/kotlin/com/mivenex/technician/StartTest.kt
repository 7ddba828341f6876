/*
 * Checks which screen the app starts on: sign-in with no stored session, the job list with one,
 * and the change-password screen when the session is flagged for it.
 */
package com.mivenex.technician

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.mivenex.technician.host.HostRunner
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class StartTest {
    private val backend = StubBackend()
    private val compose = appComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun startsOnSignInWithoutASession() {
        assertTrue(appContext is TechApplication)
        launchApp()
        compose.onNodeWithText("TECHNICIAN").assertIsDisplayed()
        // With its fields empty, the sign-in form keeps its button disabled.
        compose.onNodeWithText("Sign In").assertIsNotEnabled()
    }

    @Test
    fun startRouteFollowsTheStoredSession() {
        backend.signIn()
        // use closes each scenario, so the second launch starts a new activity that sees the
        // changed flag.
        launchApp().use { compose.onNodeWithText("Assigned Vehicles").assertIsDisplayed() }
        Graph.tokenStore.setMustChangePassword(true)
        launchApp().use { compose.onNodeWithText("You must change your password before continuing.").assertIsDisplayed() }
    }
}
