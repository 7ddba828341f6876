package com.mivenex.technician.presentation

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mivenex.technician.Graph
import com.mivenex.technician.db.QueuedPhoto
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GradientButton
import com.mivenex.technician.ui.theme.SpColors
import com.mivenex.technician.ui.theme.pillShape
import com.mivenex.technician.upload.UploadManager
import com.mivenex.technician.util.ImageUtil
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-app Before/After capture.
 *
 * Opens the system camera (via a cache-file [FileProvider] URI as EXTRA_OUTPUT),
 * then compresses the captured file into filesDir/photos/<id>.jpg, enqueues a
 * PENDING upload in Room, kicks [UploadManager.ensureRunning], and navigates back
 * via [onDone].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaptureScreen(
    phaseId: String,
    kind: String,
    onDone: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // A unique cache file the camera writes into. FileProvider exposes it as a
    // content:// uri the camera intent is allowed to write to.
    val captureFile = remember {
        // remember keeps one file per screen instance, so retakes overwrite the same path. The
        // random name keeps concurrent screens from sharing a file.
        File(context.cacheDir, "capture_${UUID.randomUUID()}.jpg")
    }
    val captureUri = remember {
        // getUriForFile throws IllegalArgumentException unless this authority matches a declared
        // FileProvider whose paths cover cacheDir.
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            captureFile
        )
    }

    var captured by remember { mutableStateOf(false) }
    var captureVersion by remember { mutableIntStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Launch the camera as soon as we have an output uri + permission. A cancelled
    // capture leaves `captured == false`, so we just back out via onDone().
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            // Force the preview to re-render: the capture file keeps the same path
            // (and therefore the same Coil cache key) across retakes, so bump a
            // version counter that's folded into the image cache key below.
            val nextVersion = captureVersion + 1
            captureVersion = nextVersion
            // Marking captured only on success enables "Use photo" and switches the preview from
            // the hint text to the image.
            captured = true
        } else {
            // User backed out of the camera without capturing.
            if (!captured) onDone()
        }
    }

    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The camera starts only after the grant. A denial leaves the screen on the error text
            // with the camera button still usable.
            takePicture.launch(captureUri)
        } else {
            // captured is still false here, so the message appears in place of the "opening
            // camera" hint.
            error = Str.cameraPermissionPhotos
        }
    }

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) takePicture.launch(captureUri) else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    /** Compress the captured file to the app-private photos dir, enqueue it, and finish. */
    fun usePhoto() {
        // This guards against a second tap starting a parallel save before recomposition disables
        // the button, which would enqueue two rows for one capture.
        if (saving) return
        saving = true
        error = null
        scope.launch {
            try {
                // This is a fresh id, separate from the capture file's UUID. The queued row id and
                // the stored file name always match.
                val photoId = UUID.randomUUID().toString()
                val photosDir = File(context.filesDir, "photos")
                val dest = File(photosDir, "$photoId.jpg")
                // Compression runs before the capture file is deleted, and the Room row is
                // inserted only after the compressed file exists. If compressInto throws, the
                // delete and insert are skipped and the capture file stays for another try.
                withContext(Dispatchers.IO) {
                    ImageUtil.compressInto(captureFile, dest)
                    captureFile.delete()
                    Graph.db.queuedPhotoDao().insert(
                        QueuedPhoto(
                            photoId,
                            phaseId,
                            kind,
                            dest.absolutePath,
                            "PENDING",
                            System.currentTimeMillis(),
                            0
                        )
                    )
                }
                // Fire-and-forget drain of the upload queue.
                UploadManager.ensureRunning()
                // onDone runs only after the row is inserted, so leaving the screen never drops a
                // photo that is not queued.
                onDone()
            } catch (t: Exception) {
                // saving is reset only on failure. On success it stays true, so both buttons and
                // the back arrow remain disabled until onDone navigates away.
                error = t.message ?: Str.couldNotSavePhoto
                saving = false
            }
        }
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(if (kind == "before") Str.beforePhoto else Str.afterPhoto) },
                navigationIcon = {
                    IconButton(onClick = onDone, enabled = !saving) {
                        // Str.cancel doubles as the icon's accessibility label.
                        Icon(Icons.Default.Close, Str.cancel, tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    scrolledContainerColor = Color.Transparent,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Preview of the captured file (or a hint while the camera is open).
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                if (captured) {
                    // Coil caches by model URI, and the capture file keeps the same
                    // path across retakes — so the cache key includes captureVersion
                    // to force a fresh load (otherwise the preview shows the old photo).
                    val imgRequest = ImageRequest.Builder(context)
                        .data(captureFile)
                        .memoryCacheKey("capture_${captureFile.name}_$captureVersion")
                        .build()
                    AsyncImage(
                        model = imgRequest,
                        contentDescription = Str.capturedPhoto,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Text(
                        text = error ?: Str.openingCamera,
                        color = if (error != null) SpColors.red else SpColors.slate
                    )
                }
            }

            // Once a photo is shown, the placeholder text is gone, so save errors are shown below
            // the preview instead.
            if (error != null && captured) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = error ?: "",
                    color = SpColors.red,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Setting captured to false before relaunching means a cancelled retake takes the
                // not-captured branch of the result callback and calls onDone. The earlier shot
                // has already been deleted by then. After a denial the button asks for the
                // permission again, as the camera may not be started without it.
                OutlinedButton(
                    onClick = {
                        captured = false
                        // Drop the previous shot; a fresh capture will overwrite it.
                        captureFile.delete()
                        val granted = ContextCompat.checkSelfPermission(
                            context, Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                        if (granted) takePicture.launch(captureUri) else cameraPermission.launch(Manifest.permission.CAMERA)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !saving,
                    shape = pillShape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = SpColors.glassFill,
                        contentColor = Color.White,
                        disabledContentColor = SpColors.slateDim
                    ),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f))
                ) { Text(if (captured) Str.retake else Str.openCamera) }
                // The button stays disabled until a successful capture exists.
                GradientButton(
                    text = Str.usePhoto,
                    onClick = ::usePhoto,
                    modifier = Modifier.weight(1f),
                    enabled = captured && !saving,
                    loading = saving
                )
            }
        }
    }
}
