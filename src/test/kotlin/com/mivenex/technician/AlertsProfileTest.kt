/*
 * Drives the app against StubBackend to check the Alerts tab (order, the empty state, marking an
 * alert read when it is opened) and the Profile tab (identity, a language switch that survives a
 * relaunch, logging out).
 */
package com.mivenex.technician

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import com.mivenex.technician.host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class AlertsProfileTest {
    private val backend = StubBackend()
    private val compose = appComposeRule()
    /**
     * backend wraps compose, so the stub server is up before the app starts and stays up until the
     * compose rule has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Y of the node's top in root coordinates; a smaller value means higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * single fails the test if the id is missing or listed twice.
     */
    private fun readOnServer(id: String): Boolean {
        val list = backend.get("/api/notifications").getJSONArray("data")
        return (0 until list.length()).map { list.getJSONObject(it) }.single { it.getString("id") == id }.getBoolean("read")
    }

    @Test
    fun alertsAreListedNewestFirstAndOpeningOneMarksItRead() {
        backend.signIn()
        launchApp()
        compose.awaitText("Alerts")
        compose.onNodeWithText("Alerts").tap()
        compose.awaitText("Phase returned")
        // The three titles must appear top to bottom in exactly this order.
        assertTrue(top("Phase returned") < top("New assignment") && top("New assignment") < top("Welcome"))
        compose.onNodeWithText("New assignment").tap()
        // Marking read reaches the server asynchronously, so it is polled; the alert that was not
        // opened must still be unread.
        eventually { readOnServer("n-2") }
        assertEquals(false, readOnServer("n-3"))
    }

    @Test
    fun noAlertsShowTheEmptyText() {
        backend.signIn("luis", "temp123")
        // Clears the forced-change flag so this account lands on the main tabs instead of the
        // change-password screen.
        Graph.tokenStore.setMustChangePassword(false)
        launchApp()
        compose.awaitText("Alerts")
        compose.onNodeWithText("Alerts").tap()
        compose.awaitText("No notifications")
    }

    @Test
    fun profileShowsTheTechnicianSwitchesToSpanishAndLogsOut() {
        backend.signIn()
        // use closes the first activity, so the next launchApp starts fresh and has to restore
        // Spanish from the saved preference.
        launchApp().use {
            compose.awaitText("Profile")
            compose.onNodeWithText("Profile").tap()
            compose.awaitText("Maria Lopez")
            compose.onNodeWithText("emp-1 · TECHNICIAN").assertExists()
            compose.onNodeWithText("Español").tap()
            compose.awaitText("Cerrar Sesión")
            compose.onNodeWithText("Perfil").assertExists()
        }
        val prefs = appContext.getSharedPreferences("tech_app_prefs", Context.MODE_PRIVATE)
        assertEquals("es", prefs.getString("app_lang", null))
        launchApp()
        compose.awaitText("Vehículos")
        compose.onNodeWithText("Perfil").tap()
        compose.onNodeWithText("Cerrar Sesión").tap()
        compose.awaitText("Ingresar")
        // Logging out must leave no stored token.
        assertNull(Graph.tokenStore.token)
    }
}
