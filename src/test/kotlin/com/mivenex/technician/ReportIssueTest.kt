/*
 * Tests the issue report form opened from phase ph-101: photo attachments taken through the
 * simulated camera, the required type and description, and what reaches the server. Every test
 * starts on the form, set up in @Before after a fresh sign-in. Reports are read from the fresh
 * server with a token of its own, so index 0 is the report this test made. The last test calls the
 * repository directly to check which fields are left out of the request.
 */
package com.mivenex.technician

import android.Manifest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.mivenex.technician.data.IssueType
import com.mivenex.technician.host.HostRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Real image decoding, as on a device, for the attachments' thumbnails. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportIssueTest {
    private val backend = StubBackend()
    private val compose = appComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)
    private lateinit var app: ActivityScenario<MainActivity>

    @Before
    fun onTheReportForm() {
        grant(Manifest.permission.CAMERA)
        backend.signIn()
        app = launchApp()
        compose.openPhase("2019 Toyota Camry")
        compose.onNodeWithText("Report Issue").tap()
        compose.awaitText("Issue type")
    }

    /**
     * Takes count photos in turn, waiting after the n-th (counting from zero) until n + 1 Remove
     * photo buttons exist, so each capture is in place before the next starts.
     */
    private fun attach(count: Int) = repeat(count) { n ->
        compose.takePhoto(app, "Attach Photo")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Remove photo").fetchSemanticsNodes().size == n + 1 }
    }

    private fun describe(type: String, text: String) {
        // The field is matched by its label text together with the set-text action, which picks
        // the editable field rather than plain text.
        compose.onNode(hasText("Describe the issue") and hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Issue type").performClick()
        compose.onNodeWithText(type).tap()
    }

    private fun reports() = backend.get("/api/issue-reports").getJSONArray("data")

    @Test
    fun aReportWithItsPhotosReachesTheServer() {
        attach(3)
        // Three attachments less the first one removed leaves two, the photoUris count asserted
        // below.
        compose.onAllNodesWithContentDescription("Remove photo").onFirst().tap()
        describe("Safety Concern", "Loose wire under the dash")
        compose.onNodeWithText("Submit Report").tap()
        compose.awaitText("Issue report submitted. A supervisor will follow up.")
        val report = reports().getJSONObject(0)
        // Safety Concern is sent as SAFETY, and the phase, job and vehicle ids come from the phase
        // the form was opened from.
        assertEquals(listOf("SAFETY", "Loose wire under the dash", "ph-101", "job-1", "veh-1", 2),
            listOf(report["type"], report["description"], report["phaseId"], report["jobId"], report["vehicleId"],
                report.getJSONArray("photoUris").length()))
        // No temporary attachment file whose name starts with issue_att_ may remain in the cache
        // once the report is sent.
        assertTrue(appContext.cacheDir.listFiles()!!.none { it.name.startsWith("issue_att_") })
    }

    @Test
    fun itNeedsATypeAndADescriptionAndKeepsTheFormOnAServerError() {
        compose.onNodeWithText("Submit Report").assertIsNotEnabled()
        compose.onNodeWithText("Issue type").performClick()
        compose.onNodeWithText("Calibration Required").tap()
        // A type alone is not enough; the button is enabled only once a description is entered
        // too.
        compose.onNodeWithText("Submit Report").assertIsNotEnabled()
        compose.onNode(hasText("Describe the issue") and hasSetTextAction()).performTextInput("ADAS camera off")
        // With the server stopped, the submit fails with a connection error and the form stays on
        // screen.
        backend.stop()
        compose.onNodeWithText("Submit Report").assertIsEnabled().tap()
        compose.awaitText("Connection refused", substring = true)
        compose.onNodeWithText("Submit Report").assertExists()
    }

    @Test
    fun blankIdsAndNoPhotosAreLeftOut() {
        runBlocking { Graph.repository.reportIssue(IssueType.MISSING_PART, "No clips in the kit", jobId = "", vehicleId = " ") }
        val report = reports().getJSONObject(0)
        assertEquals("No clips in the kit", report["description"])
        // An empty jobId and a space-only vehicleId are both dropped, as are the phaseId and
        // photoUris that were not given.
        assertFalse(listOf("jobId", "phaseId", "vehicleId", "photoUris").any { report.has(it) })
    }
}
