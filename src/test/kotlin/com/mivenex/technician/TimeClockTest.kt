/*
 * Tests the QR time clock. The test grants camera and location, places the device with a simulated
 * GPS fix, and feeds the camera preview a frame holding a generated QR code, which the screen's
 * own decoder reads. In scan, the preview starts only once the PreviewView's surface exists, which
 * the test triggers by hand after the tap has opened the camera. The last test checks the
 * repository's clock calls and the decoding and formatting functions on their own.
 */
package com.mivenex.technician

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.mivenex.technician.host.HostRunner
import com.mivenex.technician.presentation.clockTime
import com.mivenex.technician.presentation.decodeQr
import com.mivenex.technician.presentation.elapsed
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import java.util.TimeZone

@RunWith(HostRunner::class)
@Config(shadows = [CameraWithFrames::class])
class TimeClockTest {
    private val backend = StubBackend()
    private val compose = appComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * A fix at this position is within the shop's 150 m radius, as the accepted punches and the
     * reported status show.
     */
    private val shop = 40.7128 to -74.0060
    private lateinit var app: ActivityScenario<MainActivity>

    /** A camera preview frame (its luminance plane) that shows the QR code of [text]. */
    private fun frameOf(text: String, width: Int, height: Int): ByteArray {
        // The code is drawn square, as large as the shorter side, in the top left corner; for 320
        // by 240 that is 240 by 240.
        val side = minOf(width, height)
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // The buffer has a 4:2:0 YUV frame's size: width times height luminance bytes plus half as
        // many chroma bytes, so 115 200 bytes for 320 by 240. Dark modules are 0, and every other
        // byte, chroma included, is -1, which is 255 unsigned.
        return ByteArray(width * height * 3 / 2) { i ->
            val x = i % width
            val y = i / width
            if (i < width * height && x < side && y < side && code[x, y]) 0 else -1
        }
    }

    private fun at(position: Pair<Double, Double>?) {
        val lm = shadowOf(appContext.getSystemService(LocationManager::class.java))
        // Only GPS is left as a provider, and it is turned off as well when no position is given,
        // which leaves the app without a fix.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, position != null)
        if (position != null) lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = position.first
            longitude = position.second
            accuracy = 5f
            // Both clocks are stamped with the present, so the fix has no age.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun scan(code: String, button: String = "Scan QR to Clock In") {
        compose.onNodeWithText(button).tap()
        compose.waitForIdle()
        // The tap must already have opened a camera, and its preview must not have started before
        // the surface exists.
        val camera = CameraWithFrames.opened!!
        val shadow = Shadow.extract<ShadowCamera>(camera)
        assertFalse(shadow.isPreviewing)
        // The display creates the preview's surface once the view is on screen.
        app.onActivity { activity ->
            fun find(v: View): PreviewView? = v as? PreviewView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
            val holder = shadowOf(find(activity.window.decorView)!!).fakeSurfaceHolder
            // The PreviewView is found by a depth-first search of the window's views; firing
            // surfaceCreated on its fake holder's callbacks is what starts the preview.
            holder.callbacks.forEach { it.surfaceCreated(holder) }
        }
        assertTrue(shadow.isPreviewing)
        val size = camera.parameters.previewSize
        // The frame is built at the preview size the camera reports, so the decoder reads it at
        // the dimensions it expects.
        shadow.invokePreviewCallback(frameOf(code, size.width, size.height))
    }

    private fun onTheClockTab(user: String = "maria", password: String = "wrench123") {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        backend.signIn(user, password)
        // Clearing the flag keeps the app from opening the change-password screen instead of the
        // tabs.
        Graph.tokenStore.setMustChangePassword(false)
        app = launchApp()
        compose.awaitText("Time Clock")
        compose.onNodeWithText("Time Clock").tap()
        compose.awaitText("You are not clocked in")
    }

    @Test
    fun scanningTheShopsCodeAtTheShopClocksInThenOut() {
        onTheClockTab()
        at(shop)
        scan("JPCLOCK:SHOP1-CLOCK-7F3A")
        compose.awaitText("Clocked in · ", substring = true)
        compose.onNodeWithText("OK").tap()
        compose.awaitText("CLOCKED IN SINCE")
        scan("JPCLOCK:SHOP1-CLOCK-7F3A", "Scan QR to Clock Out")
        compose.awaitText("Clocked out · ", substring = true)
    }

    @Test
    fun aWrongCodeAFarPositionOrNoFixIsRefused() {
        onTheClockTab()
        at(shop)
        scan("JPCLOCK:SOMEONE-ELSES")
        compose.awaitText("This is not your shop's time clock code")
        compose.onNodeWithText("OK").tap()
        // A latitude 0.0172 degrees north of the shop is about 1.9 km away, far outside the 150 m
        // named in the refusal.
        at(40.7300 to -74.0060)
        scan("SHOP1-CLOCK-7F3A")
        compose.awaitText("m from the shop; punches are allowed within 150 m", substring = true)
        compose.onNodeWithText("OK").tap()
        // With every provider disabled there is no fix, and the punch is refused with the location
        // message.
        at(null)
        scan("SHOP1-CLOCK-7F3A")
        compose.awaitText("Location is required. Enable GPS/location and try again.")
    }

    @Test
    fun aShopWithoutAGeofenceShowsTheNoteAndNoScan() {
        // The second test user's shop has no geofence, so the tab shows the note and keeps the
        // scan button disabled.
        onTheClockTab("luis", "temp123")
        compose.onNodeWithText("Your shop has not set its time-clock location yet. Ask your manager.").assertExists()
        compose.onNodeWithText("Scan QR to Clock In").assertIsNotEnabled()
    }

    @Test
    fun statusParsingFramesAndFormats() = runBlocking {
        backend.signIn()
        // Before any punch there is no open interval, so openSince is null.
        assertNull(Graph.repository.getClockStatus().openSince)
        val punch = Graph.repository.punchClock("SHOP1-CLOCK-7F3A", shop.first, shop.second)
        val status = Graph.repository.getClockStatus()
        // One punch opens an interval that starts at the punch's time, and the status also reports
        // the geofence with its 150 m radius.
        assertEquals(listOf(true, punch.at, true, 150), listOf(status.clockedIn, status.openSince, status.geofenceConfigured, status.radiusM))
        assertEquals("IN", punch.action)

        assertEquals("JPCLOCK:X-1", decodeQr(frameOf("JPCLOCK:X-1", 320, 240), 320, 240))
        // An all-black frame holds no code, so decoding yields null.
        assertNull(decodeQr(ByteArray(320 * 240), 320, 240))

        // 3 725 000 ms is 3 725 s, which is 1 h 2 min 5 s; a negative duration shows as zero, and
        // hours are not capped at two digits, as 360 000 000 ms gives 100 h.
        assertEquals("01:02:05", elapsed(3_725_000))
        assertEquals("00:00:00", elapsed(-5_000))
        assertEquals("100:00:00", elapsed(360_000_000))
        val zone = TimeZone.getDefault()
        // The default zone is pinned to UTC for this check and restored in finally; 14 h 5 min
        // after the epoch then reads 2:05 PM.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals("2:05 PM", clockTime(14 * 3_600_000L + 5 * 60_000L))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
