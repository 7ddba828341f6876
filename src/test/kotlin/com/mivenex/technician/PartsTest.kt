/*
 * Checks the Parts tab of a phase against StubBackend: logging a part, the rules for a blank name
 * and an empty quantity, filing a receipt photo through a simulated picker result, and hiding both
 * forms when the server disallows them. Each test starts signed in, and results are read back from
 * the stub's ph-101 parts endpoint, which the Camry tests write to.
 */
package com.mivenex.technician

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.mivenex.technician.host.HostRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so that the whole parts list and its forms are composed at once. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class PartsTest {
    private val backend = StubBackend()
    private val compose = appComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)
    private lateinit var app: ActivityScenario<MainActivity>

    @Before
    fun signedIn() {
        backend.signIn()
        app = launchApp()
    }

    /**
     * The section header is matched in upper case because SectionLabel uppercases its text.
     */
    private fun openParts(vehicle: String) {
        compose.openPhase(vehicle)
        compose.onNodeWithText("Parts").tap()
        compose.awaitText("PARTS ON THIS VEHICLE")
    }

    /**
     * hasSetTextAction selects the editable field rather than a plain Text with the same words;
     * onNode fails if more than one node matches.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Parts in server order; the tests treat the last one as the part just logged.
     */
    private fun serverParts(): List<JSONObject> =
        backend.get("/api/mobile/technician/phases/ph-101/parts").getJSONObject("data").getJSONArray("parts")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun aLoggedPartReachesTheServerAndTheList() {
        openParts("2019 Toyota Camry")
        compose.onNodeWithText("Front bumper cover").assertExists()
        field("Part name *").performTextInput("Fog light bracket")
        field("Part # (optional)").performTextInput("FL-22")
        // Typed as "2a" but expected on the server as 2, so only the digits count.
        field("Qty").performTextReplacement("2a")
        // The only toggleable node on screen; with it switched on, the part is sent as RECEIVED.
        compose.onNode(isToggleable()).tap()
        field("Notes (optional)").performTextInput("left side")
        compose.onNodeWithText("Log part").tap()
        compose.awaitText("Part logged.")
        compose.awaitText("Fog light bracket")
        val part = serverParts().last()
        assertEquals(listOf("Fog light bracket", "FL-22", 2, "RECEIVED", "left side"),
            listOf(part["name"], part["number"], part["quantity"], part["status"], part["notes"]))
    }

    @Test
    fun aBlankNameCannotBeSentAndAnEmptyQuantityCountsAsOne() {
        openParts("2019 Toyota Camry")
        compose.onNodeWithText("Log part").assertIsNotEnabled()
        // Whitespace alone still counts as a blank name.
        field("Part name *").performTextInput("   ")
        compose.onNodeWithText("Log part").assertIsNotEnabled()
        field("Part name *").performTextReplacement("Wiper arm")
        // An empty quantity is sent as 1.
        field("Qty").performTextReplacement("")
        compose.onNodeWithText("Log part").tap()
        compose.awaitText("Part logged.")
        assertEquals(1, serverParts().last()["quantity"])
    }

    @Test
    fun aPickedReceiptImageIsFiledWithItsVendor() {
        openParts("2019 Toyota Camry")
        field("Vendor").performTextInput("NAPA")
        compose.onNodeWithText("Choose receipt photo").tap()
        // Lets the picker launch settle before the started activity is read.
        compose.waitForIdle()
        app.onActivity { activity ->
            val picked = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", jpegFile("receipt.jpg"))
            // Answers the picker with a FileProvider URI for a test JPEG, the way the system
            // picker would.
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        compose.awaitText("Receipt filed to the vehicle.")
        val receipt = backend.get("/api/mobile/technician/phases/ph-101/parts").getJSONObject("data")
            .getJSONArray("receipts").getJSONObject(0)
        assertEquals("NAPA", receipt.getString("vendor"))
    }

    @Test
    fun formsTheServerDoesNotAllowAreHidden() {
        // Waits for the list before opening the Civic's phase, whose server data allows neither
        // form.
        compose.awaitText("2018 Honda Civic")
        openParts("2018 Honda Civic")
        compose.onNodeWithText("LOG A PART").assertDoesNotExist()
        compose.onNodeWithText("FILE A PARTS RECEIPT").assertDoesNotExist()
    }
}
