/*
 * Drives the phase screen against a fresh stub server per test, then checks the outcome both on
 * screen and in the server's own state. Each test opens a phase from the job list by its vehicle
 * name. The first vehicle opens phase ph-101 and the second opens ph-102, as the asserted ids
 * show. The status helper reads a phase's status through StubBackend.get, which signs in
 * separately, so it sees what the server stored rather than what the app shows. Sign-in runs in
 * @Before, which JUnit runs inside the rules, so the server is already listening by then.
 */
package com.mivenex.technician

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.mivenex.technician.db.QueuedPhoto
import com.mivenex.technician.host.HostRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class PhaseTest {
    private val backend = StubBackend()
    private val compose = appComposeRule()
    /**
     * The chain starts the server before the compose rule and stops it only after the compose rule
     * has finished, so no screen outlives its back end.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Before
    fun signedIn() = backend.signIn()

    private fun open(vehicle: String) {
        launchApp()
        compose.openPhase(vehicle)
    }

    private fun status(phaseId: String) =
        backend.get("/api/mobile/technician/phases/$phaseId").getJSONObject("data").getString("status")

    @Test
    fun phaseShowsItsFactsChecklistAndZoomableThumbnails() {
        open("2019 Toyota Camry")
        compose.onNodeWithText("Replace the front bumper cover and align the fog lights.").assertExists()
        compose.onNodeWithText("KXT-4821").assertExists()
        // Phase ph-101 starts with one before photo and no after photo, and both kinds are
        // required, which is why finishing it is blocked in the next test.
        compose.onNodeWithText("Before photos: 1 captured — required").assertExists()
        compose.onNodeWithText("After photos: 0 captured — required").assertExists()
        // Scrolls the thumbnail into view, then clicks through its semantics action; the full-size
        // view is then looked up by its content description for up to ten seconds.
        compose.onNodeWithContentDescription("Before").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Full-size photo").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun finishIsBlockedByAMissingRequiredPhotoOrAQueuedUpload() {
        open("2019 Toyota Camry")
        compose.onNodeWithText("Mark Phase Finished").performScrollTo().performClick()
        // Finish stays disabled here because phase ph-101 has no after photo yet.
        compose.onNodeWithText("Finish").assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()

        // With the upload loop stopped, the inserted row stays PENDING, so its file path is never
        // read and need not exist.
        stopUploads()
        runBlocking {
            Graph.db.queuedPhotoDao().insert(QueuedPhoto("q1", "ph-102", "before", "/nowhere.jpg", "PENDING", 1L, 0))
        }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("2021 Ford F-150").performClick()
        // The row was queued for ph-102, so only this phase's screen counts it and shows one
        // upload in progress.
        compose.awaitText("1 photo(s) still uploading for this phase")
        compose.onNodeWithText("Mark Phase Finished").performScrollTo().performClick()
        compose.onNodeWithText("Wait for photo uploads to finish before completing this phase.").assertExists()
        compose.onNodeWithText("Finish").assertIsNotEnabled()
    }

    @Test
    fun finishingCompletesOrAwaitsApprovalByTheStage() {
        open("2021 Ford F-150")
        compose.onNodeWithText("Mark Phase Finished").performScrollTo().performClick()
        compose.onNodeWithText("Finish").performClick()
        compose.awaitText("Phase completed")
        assertEquals("COMPLETED", status("ph-102"))

        // Adds the missing after photo straight through the repository, without the camera, so
        // phase ph-101 now has one before and one after photo.
        runBlocking { Graph.repository.uploadPhotos("ph-101", "after", listOf(ImageData.JPEG), "emp-1", "Maria Lopez") }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("2019 Toyota Camry").performClick()
        compose.awaitText("After photos: 1 captured — required")
        compose.onNodeWithText("Mark Phase Finished").performScrollTo().performClick()
        compose.onNodeWithText("Finish").assertIsEnabled().performClick()
        // Unlike ph-102, which completed at once, this phase goes to approval; the server decides
        // which, and the test reads the status back from it.
        compose.awaitText("Awaiting supervisor approval")
        assertEquals("AWAITING_APPROVAL", status("ph-101"))
    }

    @Test
    fun aNoteReachesTheServerAndClearsTheField() {
        open("2021 Ford F-150")
        // Send note is disabled while the field is empty; sending clears the field, so the same
        // check holds again afterwards.
        compose.onNodeWithText("Send note").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("Tailgate hinge is bent")
        compose.onNodeWithText("Send note").performScrollTo().performClick()
        compose.awaitText("Note sent — the supervisor was notified.")
        compose.onNodeWithText("Send note").assertIsNotEnabled()
        // The note is read back from the server, where it must be the first entry of
        // supervisorNotes.
        val notes = backend.get("/api/mobile/technician/phases/ph-102").getJSONObject("data").getJSONArray("supervisorNotes")
        assertEquals("Tailgate hinge is bent", notes.getString(0))
    }
}
