/*
 * Drives a technician's clock-in and clock-out by QR scan. The screen loads the clock status from
 * the repository. On a scan request it checks camera and location permissions, then shows a camera
 * overlay that decodes preview frames with ZXing. The decoded code is punched together with a
 * location fix. A Mode state picks what is shown: STATUS and PROCESSING show the status card,
 * SCANNING shows the camera, and RESULT overlays the outcome until dismissed. The camera reader
 * owns the legacy Camera and releases it once, on whichever of detach, surface loss or lifecycle
 * stop comes first.
 */
package com.mivenex.technician.presentation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.view.SurfaceHolder
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.mivenex.technician.Graph
import com.mivenex.technician.data.ClockStatus
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GlassCard
import com.mivenex.technician.ui.theme.GradientButton
import com.mivenex.technician.ui.theme.SectionLabel
import com.mivenex.technician.ui.theme.SpColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Formats an epoch-millisecond instant as 12-hour time with a US-locale AM/PM marker in the
 * device's default time zone, for example "9:05 AM".
 */
internal fun clockTime(ms: Long): String = SimpleDateFormat("h:mm a", Locale.US).format(Date(ms))

internal fun elapsed(ms: Long): String {
    // Negative spans clamp to zero, so a start time ahead of the device clock shows 00:00:00. For
    // example, 3,725,000 ms is 3725 s, which prints 01:02:05; hours do not wrap at 24.
    val total = maxOf(ms / 1000, 0)
    return "%02d:%02d:%02d".format(total / 3600, (total % 3600) / 60, total % 60)
}

@Composable
fun TimeClockScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load; a null status counts as not clocked in and
    // leaves the scan button enabled.
    var status by remember { mutableStateOf<ClockStatus?>(null) }
    var mode by remember { mutableStateOf(Mode.STATUS) }
    var resultOk by remember { mutableStateOf(false) }
    var resultText by remember { mutableStateOf("") }
    var loadError by remember { mutableStateOf<String?>(null) }

    // On failure the previous status is kept and only the error text changes; an exception without
    // a message sets the error to null, which hides the error line.
    suspend fun refresh() {
        try {
            status = Graph.repository.getClockStatus()
            loadError = null
        } catch (e: Exception) {
            loadError = e.message
        }
    }

    // Keyed on Unit, so the status loads once each time the screen enters composition.
    LaunchedEffect(Unit) { refresh() }

    // Punches the scanned shop code with the device's current location.
    fun punch(rawCode: String) {
        // PROCESSING keeps the status body visible but disables its button and shows it loading
        // until the result is ready.
        mode = Mode.PROCESSING
        scope.launch {
            // Get a location fix before punching; without one there is nothing
            // to geofence the punch against, so fail instead of punching.
            val here = currentCoordinates(context)
            if (here == null) {
                resultOk = false
                resultText = Str.locationRequired
                mode = Mode.RESULT
                return@launch
            }
            try {
                // Any action other than "IN" is reported as a clock-out.
                val p = Graph.repository.punchClock(rawCode, here.first, here.second)
                resultOk = true
                resultText = if (p.action == "IN") "${Str.clockedInOk} · ${clockTime(p.at)}"
                else "${Str.clockedOutOk} · ${clockTime(p.at)}"
            } catch (e: Exception) {
                resultOk = false
                // Used when the exception carries no message. A location fix was obtained, so
                // the punch itself failed.
                resultText = e.message ?: Str.punchFailed
            }
            // Reloading before switching to RESULT means the card behind the overlay already shows
            // the new in/out state when the overlay is dismissed.
            refresh()
            mode = Mode.RESULT
        }
    }

    // The request succeeds when the camera is granted plus either fine or coarse location. Any
    // other outcome goes straight to RESULT with the permission message.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants[Manifest.permission.CAMERA] == true &&
            (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true)
        ) {
            mode = Mode.SCANNING
        } else {
            resultOk = false; resultText = Str.clockPermissionNeeded; mode = Mode.RESULT
        }
    }

    // The fast path needs fine location specifically. If only coarse location was granted earlier,
    // the permission launcher runs on every scan, and its callback then accepts coarse.
    fun beginScan() {
        val cam = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        val loc = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (cam && loc) mode = Mode.SCANNING
        else permLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    Scaffold(
        topBar = TimeClockScreenLambdas.topBar,
        containerColor = Color.Transparent,
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            when (mode) {
                // A leading "JPCLOCK:" is removed if present and whitespace is trimmed, so
                // prefixed and bare codes reach the punch in the same form. Leaving SCANNING
                // removes the overlay, which detaches the preview and releases the camera.
                Mode.SCANNING -> ScannerOverlay(
                    onFound = { raw -> punch(raw.removePrefix("JPCLOCK:").trim()) },
                    onCancel = { mode = Mode.STATUS },
                )
                else -> StatusBody(
                    status = status, error = loadError,
                    processing = mode == Mode.PROCESSING,
                    onScan = { beginScan() },
                )
            }
            // RESULT falls into the else branch above, so the result overlay is drawn on top of
            // the status body.
            if (mode == Mode.RESULT) {
                ResultOverlay(resultOk, resultText, onDismiss = { mode = Mode.STATUS })
            }
        }
    }
}

@Composable
private fun StatusBody(
    status: ClockStatus?,
    error: String?,
    processing: Boolean,
    onScan: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        val clockedIn = status?.clockedIn == true
        val since = status?.openSince

        GlassCard(Modifier.fillMaxWidth()) {
            // Both conditions are needed: a clocked-in status without a start time shows the
            // not-clocked-in text.
            if (clockedIn && since != null) {
                SectionLabel(Str.clockedInSince, color = SpColors.green)
                Spacer(Modifier.height(6.dp))
                Text(clockTime(since), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // The ticker restarts whenever the start time changes and is cancelled when this
                // branch leaves composition. It updates once a second so the elapsed text keeps
                // counting.
                val now = remember { mutableStateOf(System.currentTimeMillis()) }
                LaunchedEffect(since) {
                    while (true) {
                        delay(1000)
                        now.value = System.currentTimeMillis()
                    }
                }
                Text(elapsed(now.value - since), color = SpColors.green, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            } else {
                Text(Str.notClockedIn, color = SpColors.slate, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Spacer(Modifier.height(20.dp))

        // The warning appears only for a loaded status without a geofence, and the button below is
        // disabled in that same case.
        if (status != null && !status.geofenceConfigured) {
            Text(
                "Your shop has not set its time-clock location yet. Ask your manager.",
                color = SpColors.orange, style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 12.dp),
            )
        }

        // One continuous button — it alternates IN / OUT automatically.
        GradientButton(
            text = if (clockedIn) Str.scanToClockOut else Str.scanToClockIn,
            onClick = onScan,
            modifier = Modifier.fillMaxWidth(),
            enabled = !processing && (status == null || status.geofenceConfigured),
            loading = processing,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            Str.clockScanHint,
            color = SpColors.slate, style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = SpColors.red, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ScannerOverlay(onFound: (String) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once per AndroidView, so the camera opens once each time the scanner
        // overlay enters composition.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                val previewView = PreviewView(ctx)
                startPreviewReader(ctx, lifecycle, previewView, onFound)
                previewView
            },
        )
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Bottom,
        ) {
            Text(
                Str.clockScanHint,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.background(Color.Black.copy(alpha = 0.5f),
                    RoundedCornerShape(10.dp)).padding(12.dp),
            )
            Spacer(Modifier.height(16.dp))
            TextButton(onClick = onCancel) { Text(Str.cancel, color = SpColors.amber) }
        }
    }
}

@Composable
private fun ResultOverlay(ok: Boolean, text: String, onDismiss: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // A failure shows the scanner icon tinted red rather than a separate error icon.
            Icon(
                if (ok) Icons.Filled.CheckCircle else Icons.Filled.QrCodeScanner,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = if (ok) SpColors.green else SpColors.red,
            )
            Spacer(Modifier.height(16.dp))
            Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            GradientButton("OK", onClick = onDismiss, modifier = Modifier.fillMaxWidth(0.6f))
        }
    }
}

/**
 * STATUS is idle, SCANNING shows the camera, PROCESSING waits for the location fix and the punch,
 * and RESULT shows the outcome overlay.
 */
private enum class Mode { STATUS, SCANNING, PROCESSING, RESULT }

/** A current location fix as latitude and longitude, or null when no provider gives one in time. */
private suspend fun currentCoordinates(context: Context): Pair<Double, Double>? {
    val lm = context.getSystemService(LocationManager::class.java) ?: return null
    // Only enabled providers are kept; GPS comes first, so it is the one asked for a fresh fix
    // whenever it is enabled.
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { lm.isProviderEnabled(it) }
    if (providers.isEmpty()) return null
    val fix = try {
        // Waits up to 15 seconds for a fresh fix. A timeout, or a callback that delivers null,
        // falls back to the last known location of each enabled provider in order. If none of them
        // has one, the result is null.
        withTimeoutOrNull(15_000L) {
            suspendCancellableCoroutine<Location?> { cont ->
                LocationManagerCompat.getCurrentLocation(
                    lm, providers.first(), null as android.os.CancellationSignal?, ContextCompat.getMainExecutor(context),
                    androidx.core.util.Consumer<Location> { cont.resume(it) },
                )
            }
        } ?: providers.firstNotNullOfOrNull { lm.getLastKnownLocation(it) }
    } catch (e: SecurityException) {
        // A missing location permission surfaces here and is treated the same as having no fix.
        null
    }
    return fix?.let { it.latitude to it.longitude }
}

/** Text of the QR code in a camera frame's luminance plane, or null when the frame holds none. */
internal fun decodeQr(luminance: ByteArray, width: Int, height: Int): String? = try {
    // Preview frames from the legacy camera default to NV21, whose first width×height bytes are
    // the luminance plane. The crop therefore covers the full frame and the image is not reversed.
    val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
    // ReaderException covers not-found, checksum and format failures, and each of them maps to
    // null, so the caller simply waits for the next frame.
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
} catch (e: ReaderException) {
    null
}

/**
 * Shows the back camera's preview in [previewView] and decodes its frames until one holds a QR
 * code, whose text goes to [onFound] once. The camera is let go when the view leaves the screen,
 * its surface is destroyed or [lifecycleOwner] stops.
 */
@Suppress("DEPRECATION")
private fun startPreviewReader(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    onFound: (String) -> Unit,
) {
    // Opens the first back-facing camera. If none exists, or opening throws because the camera is
    // busy or unavailable, the function returns without a preview.
    val camera = try {
        Camera.open()
    } catch (e: RuntimeException) {
        null
    } ?: return
    // open makes release run at most once across its three triggers. found stops decoding after
    // the first code is read.
    var open = true
    var found = false
    // lateinit because release removes the observer, which can only be built after release is
    // defined.
    lateinit var observer: LifecycleEventObserver
    fun release() {
        if (!open) return
        open = false
        lifecycleOwner.lifecycle.removeObserver(observer)
        camera.setPreviewCallback(null)
        camera.release()
    }
    observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) release() }
    lifecycleOwner.lifecycle.addObserver(observer)
    previewView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) = release()
    })
    // Every frame is decoded until a hit. found is set before posting, so later frames are ignored
    // and onFound runs once, on the main thread.
    camera.setPreviewCallback { data, cam ->
        if (found || data == null) return@setPreviewCallback
        // The preview size is read per frame so the decode dimensions match the buffer the camera
        // delivered.
        val size = cam.parameters.previewSize
        val text = decodeQr(data, size.width, size.height) ?: return@setPreviewCallback
        found = true
        ContextCompat.getMainExecutor(context).execute { onFound(text) }
    }
    // The preview needs the view's surface, which exists only from surfaceCreated on.
    previewView.holder.addCallback(object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // If the camera was already released, for example by a lifecycle stop, the preview is
            // not started on the dead camera.
            if (!open) return
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        // Losing the surface releases the camera. A new surface does not reopen it, because open
        // is already false.
        override fun surfaceDestroyed(holder: SurfaceHolder) = release()
    })
}
