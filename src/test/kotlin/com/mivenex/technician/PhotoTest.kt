/*
 * Exercises the photo path from camera to server: capture through a simulated camera app, the
 * local queue of photos, and the background upload loop with its retries. Tests that need fixed
 * queue contents stop the upload loop first and insert rows directly with queue. They then inspect
 * the Queue tab, or start the loop again with UploadManager.ensureRunning and poll the rows with
 * eventually. No real app answers the camera or permission prompts: the helpers read the intent
 * the screen started and feed back a result as the user would.
 */
package com.mivenex.technician

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.db.QueuedPhoto
import com.mivenex.technician.host.HostRunner
import com.mivenex.technician.upload.UploadManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Real image decoding and encoding, as on a device. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest {
    private val backend = StubBackend()
    private val compose = appComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Before
    fun signedIn() {
        grant(Manifest.permission.CAMERA)
        backend.signIn()
    }

    private fun beforeCount(phaseId: String) =
        backend.get("/api/mobile/technician/phases/$phaseId").getJSONObject("data").getInt("beforePhotoCount")

    /**
     * Copies a real JPEG to filesDir/photos/<kind>.jpg and queues it for phase ph-101 with the
     * given status and attempt count; the row id is q-<kind>, so one before call and one after
     * call give two distinct rows and files.
     */
    private fun queue(status: String, attempts: Int, kind: String = "before"): QueuedPhoto {
        val file = File(appContext.filesDir, "photos/$kind.jpg").apply { parentFile!!.mkdirs(); jpegFile("src.jpg").copyTo(this, true) }
        return QueuedPhoto("q-$kind", "ph-101", kind, file.path, status, System.currentTimeMillis(), attempts)
            .also { runBlocking { Graph.db.queuedPhotoDao().insert(it) } }
    }

    @Test
    fun aBeforePhotoIsCompressedQueuedAndUploaded() {
        val app = launchApp()
        compose.openPhase("2021 Ford F-150")
        compose.takePhoto(app, "Before Photo")
        // assertIsEnabled throws until Use Photo becomes enabled, and runCatching turns each throw
        // into false, so this polls for up to ten seconds.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Use Photo").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Use Photo").performClick()
        compose.awaitText("PHOTO CHECKLIST")
        // Both the server's count for ph-102 and the row's status are polled, since the upload
        // runs in the background.
        eventually { beforeCount("ph-102") == 1 }
        eventually { queuedRows().single().status == QueuedPhoto.STATUS_UPLOADED }
        // Once a photo is uploaded its local copy is deleted, while the row still records a path
        // under filesDir/photos.
        assertFalse(File(queuedRows().single().filePath).exists())
        assertEquals(File(appContext.filesDir, "photos").path, File(queuedRows().single().filePath).parent)
    }

    @Test
    fun aCancelledCameraReturnsToThePhase() {
        val app = launchApp()
        compose.openPhase("2021 Ford F-150")
        // The camera is answered with RESULT_CANCELED, so nothing may be queued.
        compose.takePhoto(app, "After Photo", ok = false)
        compose.awaitText("PHOTO CHECKLIST")
        assertTrue(queuedRows().isEmpty())
    }

    @Test
    fun afterACameraDenialOpenCameraAsksAgainBeforeTheCameraStarts() {
        // With the permission denied on the shadow application, tapping Before Photo must start a
        // permission request, which answerPermission checks by its action.
        shadowOf(appContext as Application).denyPermissions(Manifest.permission.CAMERA)
        val app = launchApp()
        compose.openPhase("2021 Ford F-150")
        compose.onNodeWithText("Before Photo").tap()
        compose.waitForIdle()
        answerPermission(app, PackageManager.PERMISSION_DENIED)
        compose.awaitText("Camera permission is required to take photos.")
        compose.onNodeWithText("Open Camera").tap()
        compose.waitForIdle()
        // The permission is asked for again, and the camera is not started without it.
        grant(Manifest.permission.CAMERA)
        // The permission is granted on the shadow application as well as in the answered request,
        // so both views of it agree.
        answerPermission(app, PackageManager.PERMISSION_GRANTED)
        compose.waitForIdle()
        answerCamera(app, ok = true)
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Use Photo").assertIsEnabled() }.isSuccess }
    }

    /** Answers the permission request that the screen started last, as the user would. */
    private fun answerPermission(app: ActivityScenario<MainActivity>, result: Int) = app.onActivity {
        // Takes the next activity started for a result, which must be the permission request. It
        // answers with RESULT_OK and extras that name CAMERA and give its result.
        val request = shadowOf(it).nextStartedActivityForResult.intent
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.action)
        shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    @Test
    fun theQueueTabListsWaitingPhotosWithABadgeAndRetriesFailedOnes() {
        stopUploads()
        queue(QueuedPhoto.STATUS_PENDING, 0)
        queue(QueuedPhoto.STATUS_FAILED, 6, kind = "after")
        launchApp()
        // The badge shows 1 with two rows queued and 2 once the failed row is retried, so it
        // counts pending rows only; its text is found in the unmerged tree.
        compose.onNodeWithText("1", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Queue").performClick()
        compose.onNodeWithText("Before photo").assertExists()
        compose.onNodeWithText("After photo").assertExists()
        compose.onNodeWithText("Failed").assertExists()
        compose.onNodeWithText("6 attempt(s)").assertExists()
        compose.onNodeWithContentDescription("Retry failed").performClick()
        // Retrying resets every failed row to PENDING with zero attempts.
        eventually { queuedRows().all { it.status == QueuedPhoto.STATUS_PENDING && it.attempts == 0 } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun failedUploadsCountAttemptsThenFailAfterTheSixth() {
        stopUploads()
        // With the server stopped, a row starting at four attempts goes to 5 on one failed try and
        // stays PENDING; the next failure makes 6 and turns it FAILED.
        queue(QueuedPhoto.STATUS_PENDING, 4)
        backend.stop()
        UploadManager.ensureRunning()
        eventually { queuedRows().single().attempts == 5 }
        assertEquals(QueuedPhoto.STATUS_PENDING, queuedRows().single().status)
        eventually { queuedRows().single().status == QueuedPhoto.STATUS_FAILED }
        assertEquals(6, queuedRows().single().attempts)
    }

    @Test
    fun anUnauthorizedUploadStaysPendingWithoutCountingAnAttempt() {
        stopUploads()
        queue(QueuedPhoto.STATUS_PENDING, 2)
        // Tokens the stub refuses make the refresh fail, and that failure reaches
        // TechApi.onUnauthorized.
        TechApi.setTokens("expired", "revoked")
        var ended = false
        TechApi.onUnauthorized = { ended = true }
        UploadManager.ensureRunning()
        eventually { ended }
        // The short pause gives the loop time for any further write before the row is read;
        // status, attempt count and file must all be unchanged.
        Thread.sleep(300)
        val row = queuedRows().single()
        assertEquals(QueuedPhoto.STATUS_PENDING to 2, row.status to row.attempts)
        assertTrue(File(row.filePath).exists())
    }
}
