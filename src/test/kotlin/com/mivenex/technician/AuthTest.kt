/*
 * Exercises sign-in through the UI against StubBackend: a failed and then a successful password
 * sign-in with the tab back stack, a forced password change, the local password rules, a voluntary
 * change from Profile, and fingerprint sign-in after a change and a sign-out. Assertions read
 * Graph.tokenStore and BiometricCredentialsStore directly to see what was kept, and query the stub
 * server with the new password to show that the change reached it.
 */
package com.mivenex.technician

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.mivenex.technician.host.HostRunner
import com.mivenex.technician.presentation.passwordProblem
import com.mivenex.technician.security.BiometricCredentialsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(HostRunner::class)
class AuthTest {
    private val backend = StubBackend()
    private val compose = appComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Replacement rather than input, so a second call overwrites what the first one typed.
     */
    private fun signInOnScreen(user: String, password: String) {
        compose.onNodeWithText("Username").performTextReplacement(user)
        compose.onNodeWithText("Password").performTextReplacement(password)
        compose.onNodeWithText("Sign In").tap()
    }

    /** Profile → Change Password, back on Profile once the server has taken [new]. */
    private fun changePasswordFromProfile(current: String, new: String) {
        // Expects a signed-in screen whose tab bar shows Profile.
        compose.onNodeWithText("Profile").tap()
        compose.onNodeWithText("Change Password").tap()
        compose.onNodeWithText("Current password").performTextInput(current)
        compose.onNodeWithText("New password").performTextInput(new)
        compose.onNodeWithText("Confirm new password").performTextInput(new)
        compose.onNodeWithText("Update Password").tap()
        // Waiting for Log Out is how the helper knows Profile is showing again.
        compose.awaitText("Log Out")
    }

    @Test
    fun wrongPasswordShowsTheServersErrorThenTheRightOneLandsOnVehicles() {
        val app = launchApp()
        signInOnScreen("maria", "nope")
        compose.awaitText("Invalid username or password")
        // A rejected sign-in leaves no token behind.
        assertNull(Graph.tokenStore.token)
        signInOnScreen("maria", "wrench123")
        compose.awaitText("Assigned Vehicles")
        assertEquals("emp-1", Graph.tokenStore.employeeId)
        assertEquals("Maria Lopez", Graph.tokenStore.displayName)
        // Back from any tab returns to the vehicles, not through the tabs opened before.
        compose.onNodeWithText("Queue").tap()
        compose.onNodeWithText("Time Clock").tap()
        // Time Clock was opened last, yet a single back press must land on the vehicles.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText("Assigned Vehicles")
    }

    @Test
    fun forcedPasswordChangeThenTheNewPasswordSignsIn() {
        launchApp()
        signInOnScreen("luis", "temp123")
        compose.awaitText("You must change your password before continuing.")
        compose.onNodeWithText("Current password").performTextInput("temp123")
        compose.onNodeWithText("New password").performTextInput("abcdef")
        // One character differs, so the local check must block the request and show the mismatch
        // text.
        compose.onNodeWithText("Confirm new password").performTextInput("abcdeg")
        compose.onNodeWithText("Update Password").tap()
        compose.onNodeWithText("New password and confirmation do not match").assertIsDisplayed()
        compose.onNodeWithText("Confirm new password").performTextReplacement("abcdef")
        compose.onNodeWithText("Update Password").tap()
        compose.awaitText("Assigned Vehicles")
        assertFalse(Graph.tokenStore.mustChangePassword)
        // The forced change also updates the fingerprint credentials to the new password.
        assertEquals(BiometricCredentialsStore.Credentials("luis", "abcdef"), BiometricCredentialsStore.load(appContext))
        backend.get("/api/notifications", "luis", "abcdef")
    }

    @Test
    fun passwordRules() {
        // Five characters is one short of the minimum; the comparison is case-sensitive, as the
        // second case shows.
        assertEquals("New password must be at least 6 characters", passwordProblem("abcde", "abcde"))
        assertEquals("New password and confirmation do not match", passwordProblem("abcdef", "abcdeF"))
        assertNull(passwordProblem("abcdef", "abcdef"))
    }

    @Test
    fun voluntaryChangeFromProfileReturnsToProfile() {
        backend.signIn()
        launchApp()
        changePasswordFromProfile("wrench123", "socket99")
        // A request with the new password shows that the server took the change.
        backend.get("/api/notifications", "maria", "socket99")
    }

    @Test
    fun afterAPasswordChangeAndASignOutTheFingerprintSignsInWithTheNewPassword() {
        launchApp().use {
            signInOnScreen("maria", "wrench123")
            compose.awaitText("Assigned Vehicles")
            changePasswordFromProfile("wrench123", "socket99")
            compose.onNodeWithText("Log Out").tap()
            compose.awaitText("TECHNICIAN")
        }
        // Biometrics are turned on only after the first run, so that session used the password and
        // the fingerprint prompt can appear only on the relaunch.
        Shadow.extract<ShadowBiometricManager>(appContext.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        launchApp()
        compose.awaitText("Unlock with fingerprint")
        compose.waitForIdle()
        // The prompt is shown from an effect; wait until Robolectric reports it before completing
        // it.
        compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Sign-out kept the stored pair, and it now holds the changed password rather than the
        // original one.
        assertEquals(BiometricCredentialsStore.Credentials("maria", "socket99"), BiometricCredentialsStore.load(appContext))
        // Completing the prompt signs in with the stored pair; landing on vehicles as emp-1 shows
        // that it worked.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.awaitText("Assigned Vehicles")
        assertEquals("emp-1", Graph.tokenStore.employeeId)
    }
}
