/*
 * Holds the shared test harness: a JUnit rule that runs the stub server as a child process for one
 * test, plus helpers to launch the app, wait on screens, answer camera intents and read queued
 * photos. The rule must be the outer rule around the compose rule. That way the server's URL is
 * set before any activity starts, and the app's singletons are torn down only after the screens
 * are gone. Work posted to the main looper runs only when the looper is idled, so eventually idles
 * it on each poll.
 */
package com.mivenex.technician

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.upload.UploadManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the stub back end (stubs/server) for one test on a free port and points the app at it.
 * Afterwards it stops the server and drops the app's process-wide singletons, as the end of the
 * app's process would, so that the next test starts the app afresh.
 */
class StubBackend(private vararg val args: String) : ExternalResource() {
    private lateinit var process: Process
    lateinit var url: String
    /**
     * A single Runnable instance, so the main handler can tell whether an apply message is already
     * queued.
     */
    private val applyWrites = Runnable { Snapshot.sendApplyNotifications() }
    private var writeObserver: ObserverHandle? = null

    override fun before() {
        // Compose applies writes made outside a composition from one message on the main looper. When
        // Robolectric's reset between tests drops that message, Compose never sends it again and the next
        // test never gets idle ("Compose did not get idle"), so apply what is left and each later write here.
        Snapshot.sendApplyNotifications()
        val main = Handler(Looper.getMainLooper())
        // Each write made outside a composition posts at most one pending apply message, so a
        // burst of writes is applied together.
        writeObserver = Snapshot.registerGlobalWriteObserver { if (!main.hasCallbacks(applyWrites)) main.post(applyWrites) }
        // Port 0 lets the server pick a free port, extra args such as --access-ttl pass straight
        // through, and stderr is merged into stdout.
        process = ProcessBuilder(listOf("python3", "stubs/server/stub_server.py", "--port", "0") + args)
            .redirectErrorStream(true).start()
        // Blocks until the server prints its first line, and keeps the text after "listening on "
        // as the base URL.
        url = process.inputStream.bufferedReader().readLine().substringAfter("listening on ")
        System.setProperty("tech.api.baseUrl", url)
    }

    /**
     * Runs in order: stop observing writes, stop the server, close the database, mark Graph as not
     * initialized through reflection on its private flag, stop the upload loop and clear TechApi's
     * tokens.
     */
    override fun after() {
        writeObserver?.dispose()
        stop()
        Graph.db.close()
        Graph::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(Graph, false)
        stopUploads()
        TechApi.clearTokens()
        // FileProvider keeps each authority's roots for the process; the next test has other dirs.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * destroy then waitFor, so the process has exited before the caller goes on; tests also call
     * this to make the app's requests fail with a refused connection.
     */
    fun stop() {
        process.destroy()
        process.waitFor()
    }

    /** Signs in through the app's repository and stores the session, as the sign-in screen does. */
    fun signIn(user: String = "maria", password: String = "wrench123") = runBlocking {
        Graph.tokenStore.saveSession(Graph.repository.login(user, password))
    }

    /** Reads the back end's state with a token of its own, apart from the app's session. */
    fun get(path: String, user: String = "maria", password: String = "wrench123"): JSONObject {
        // Every call makes two requests, a login POST and then the GET with the token it returned,
        // so the app's stored tokens are never touched.
        val token = JSONObject(call("POST", "/api/auth/login", JSONObject().put("username", user).put("password", password), null))
            .getJSONObject("data").getString("token")
        return JSONObject(call("GET", path, null, token))
    }

    /**
     * A body is written only when one is given, and the reply is read whole; HttpURLConnection's
     * input stream throws on an error status, so a failed request ends the test with an exception.
     */
    private fun call(method: String, path: String, body: JSONObject?, token: String?): String {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { c.doOutput = true; c.outputStream.use { o -> o.write(it.toString().toByteArray()) } }
        return c.inputStream.bufferedReader().readText()
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The compose rule of every test: the screens' coroutines run on the main thread, as on a device. */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(MainThreadEffects())

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** A file of the app's cache dir with a small JPEG in it, as a camera app would write one. */
fun jpegFile(name: String): File = File(appContext.cacheDir, name).also { f ->
    val bmp = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
    // The image is 64 by 48 pixels of one colour, compressed at quality 90; a file of the same
    // name is overwritten on each call.
    bmp.eraseColor(android.graphics.Color.rgb(30, 120, 200))
    f.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
}

/**
 * Waits up to 30 s for any node with the text; on timeout it throws an AssertionError that lists
 * every text on screen, with the timeout as its cause.
 */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) = try {
    waitUntil(30_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    // hasText with an empty substring matches every node that has any text at all, read here from
    // the unmerged tree.
    val shown = onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
    throw AssertionError("'$text' not shown; shown: " + shown.map { n -> n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null } }, e)
}

/** Stops the upload loop, so that queued rows stay as a test leaves them. */
fun stopUploads() {
    // workerJob is private, so it is reached by reflection; the job is cancelled and the field is
    // set to null.
    val worker = UploadManager::class.java.getDeclaredField("workerJob").apply { isAccessible = true }
    (worker.get(UploadManager) as Job?)?.cancel()
    worker.set(UploadManager, null)
}

/**
 * JPEG is a getter, so each read writes upload.jpg again and encodes it afresh.
 */
object ImageData {
    /** A data URI of a small JPEG, the form in which the app uploads photos. */
    val JPEG: String get() = com.mivenex.technician.util.ImageUtil.fileToDataUri(jpegFile("upload.jpg"))
}

/**
 * Taps [button], then answers the camera intent it starts as a camera app would: a JPEG written to
 * its output URI, then OK or cancel.
 */
fun ComposeTestRule.takePhoto(scenario: ActivityScenario<MainActivity>, button: String, ok: Boolean = true) {
    onNodeWithText(button).tap()
    waitForIdle()
    answerCamera(scenario, ok)
}

/**
 * Pops the next activity started for a result and reads its EXTRA_OUTPUT URI. A JPEG is written
 * there only when ok is true. The result is then OK or CANCELED, with no data intent.
 */
fun answerCamera(scenario: ActivityScenario<MainActivity>, ok: Boolean) = scenario.onActivity { activity ->
    val started = org.robolectric.Shadows.shadowOf(activity).nextStartedActivityForResult
    val uri = started.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
    if (ok) activity.contentResolver.openOutputStream(uri)!!.use { out -> jpegFile("shot.jpg").inputStream().use { it.copyTo(out) } }
    org.robolectric.Shadows.shadowOf(activity)
        .receiveResult(started.intent, if (ok) android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED, null)
}

fun grant(vararg permissions: String) =
    org.robolectric.Shadows.shadowOf(appContext as android.app.Application).grantPermissions(*permissions)

/** Waits up to [timeoutMs] for [condition], for work that runs off the main thread or on its looper. */
fun eventually(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The condition is checked before any wait, so one that is already true returns at once;
    // otherwise it polls every 100 ms and throws IllegalStateException after timeoutMs.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(100)
        ShadowLooper.idleMainLooper() // the screens' coroutines go on there
    }
}

/**
 * Reads the first value the queue flow emits, blocking until it arrives.
 */
fun queuedRows() = runBlocking { Graph.db.queuedPhotoDao().queueFlow().first() }

/** Clicks through the node's click action, wherever the node sits on the (small) host screen. */
fun androidx.compose.ui.test.SemanticsNodeInteraction.tap() =
    performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)

/** Opens the phase of [vehicle] from the job list. */
fun ComposeTestRule.openPhase(vehicle: String) {
    // Waits for the job list to show the vehicle, taps it, and takes PHOTO CHECKLIST as the sign
    // that the phase screen is up.
    awaitText(vehicle)
    onNodeWithText(vehicle).tap()
    awaitText("PHOTO CHECKLIST")
}
