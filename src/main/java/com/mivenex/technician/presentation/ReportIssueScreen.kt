/*
 * A Compose screen gathers an issue type, a free-text description and optional camera photos, then
 * sends them with the job, phase and vehicle ids through Graph.repository.reportIssue. The attach
 * button checks the camera permission, asks for it if needed, and launches TakePicture into one
 * reused cache file; each good shot is compressed into its own new cache file and added to photos.
 * Submitting turns each photo into a data URI on the IO dispatcher, calls the repository, deletes
 * the files and sets success, which swaps the form for a confirmation. The submitting flag
 * disables most controls while a report is in flight, and error shows the latest failure.
 */
package com.mivenex.technician.presentation

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.mivenex.technician.Graph
import com.mivenex.technician.data.IssueType
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GradientButton
import com.mivenex.technician.ui.theme.SpColors
import com.mivenex.technician.ui.theme.glassFieldColors
import com.mivenex.technician.ui.theme.glassShape
import com.mivenex.technician.ui.theme.pillShape
import com.mivenex.technician.util.ImageUtil
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Report an issue" — pick an issue type and describe the problem tied to the
 * job, optionally attaching photos.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportIssueScreen(
    phaseId: String?,
    jobId: String?,
    vehicleId: String?,
    onBack: () -> Unit
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // pending compression or upload stops with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Stays null until the user picks an entry; both submit and the submit button need it to be
    // non-null.
    var selectedType by remember { mutableStateOf<IssueType?>(null) }
    var typeMenuExpanded by remember { mutableStateOf(false) }
    var description by remember { mutableStateOf("") }
    // A snapshot state list, so each add or remove recomposes the thumbnail row; it holds the
    // compressed attachment files, which this screen deletes on remove or after a successful
    // submit.
    val photos = remember { mutableStateListOf<File>() }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var success by remember { mutableStateOf(false) }

    // Camera capture (TakePicture writes into a provider Uri we hand it).
    val captureFile = remember { File(context.cacheDir, "issue_${UUID.randomUUID()}.jpg") }
    // The file and its Uri are created once per composition, so every capture overwrites the same
    // raw file; only the compressed copy made below survives.
    val captureUri = remember {
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", captureFile)
    }
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        if (ok) {
            // Compression is file work, so it runs on the IO dispatcher rather than in the result
            // callback.
            scope.launch(Dispatchers.IO) {
                try {
                    // A fresh random name per attachment lets several compressed photos coexist
                    // while the raw capture file is reused.
                    val out = File(context.cacheDir, "issue_att_${UUID.randomUUID()}.jpg")
                    ImageUtil.compressInto(captureFile, out)
                    // This runs only after compressInto returns; if compression throws, the raw
                    // file stays and the catch shows the error instead.
                    captureFile.delete()
                    photos.add(out)
                } catch (e: Exception) {
                    // Exceptions without a message fall back to the localized generic text.
                    error = e.message ?: Str.couldNotSavePhoto
                }
            }
        }
    }
    // This runs only when the permission was not already held; on a grant it goes straight to the
    // camera, so the user does not have to tap attach again.
    val cameraPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) takePictureLauncher.launch(captureUri)
        else error = Str.cameraPermissionAttach
    }
    // The shared entry point for the attach button: it opens the camera at once when CAMERA is
    // held and otherwise routes through the permission request first.
    fun attachPhoto() {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) takePictureLauncher.launch(captureUri)
        else cameraPermLauncher.launch(Manifest.permission.CAMERA)
    }

    // It sends the report once, with the current type, trimmed description and all attached
    // photos, and reports the outcome through success or error.
    fun submit() {
        // These guards repeat the submit button's enabled condition, so submit does nothing
        // without a type, while a report is in flight, or for a description that is empty or only
        // whitespace.
        val type = selectedType ?: return
        if (submitting || description.isBlank()) return
        // The flag is set before the coroutine starts, so a second call in the same frame hits the
        // guard above and returns.
        submitting = true
        error = null
        scope.launch {
            try {
                // Reading and encoding the photo files happens off the main thread; the list holds
                // one entry per photo, in attachment order.
                val imageDataUris = withContext(Dispatchers.IO) {
                    photos.map { ImageUtil.fileToDataUri(it) }
                }
                Graph.repository.reportIssue(
                    type = type,
                    description = description.trim(),
                    jobId = jobId,
                    phaseId = phaseId,
                    vehicleId = vehicleId,
                    photoDataUris = imageDataUris
                )
                // Files are deleted only after reportIssue returns; if it throws, they stay
                // attached so the user can retry without retaking photos.
                withContext(Dispatchers.IO) { photos.forEach { it.delete() } }
                success = true
            } catch (e: Exception) {
                error = e.message ?: Str.couldNotSubmitIssue
            } finally {
                // Runs on both success and failure, re-enabling the controls; after success the
                // form is no longer shown anyway.
                submitting = false
            }
        }
    }

    // Both the container and the app bar are transparent, so whatever is drawn behind this screen
    // shows through.
    Scaffold(
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(Str.reportIssue) },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !submitting) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Str.back)
                    }
                },
                colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                    containerColor = androidx.compose.ui.graphics.Color.Transparent,
                    scrolledContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                    navigationIconContentColor = androidx.compose.ui.graphics.Color.White,
                    titleContentColor = androidx.compose.ui.graphics.Color.White,
                    actionIconContentColor = androidx.compose.ui.graphics.Color.White
                )
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // After a successful submit only the confirmation and a Done button are shown, and
            // Done leaves through the same onBack callback as the arrow.
            if (success) {
                Text(Str.issueSubmitted, color = SpColors.green, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(16.dp))
                GradientButton(
                    text = Str.done,
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth()
                )
                // Returning from the Column lambda skips composing the rest of the form.
                return@Column
            }

            // Type dropdown.
            ExposedDropdownMenuBox(
                expanded = typeMenuExpanded,
                onExpandedChange = { typeMenuExpanded = it }
            ) {
                // The field is read-only, so text can change only through a menu pick; with no
                // type chosen it shows an empty string under the label.
                OutlinedTextField(
                    value = selectedType?.let { Str.issueLabel(it) } ?: "",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text(Str.issueType) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(),
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = typeMenuExpanded) },
                    shape = glassShape,
                    colors = glassFieldColors()
                )
                ExposedDropdownMenu(
                    expanded = typeMenuExpanded,
                    onDismissRequest = { typeMenuExpanded = false },
                    modifier = Modifier.background(SpColors.raised)
                ) {
                    // One menu item per IssueType constant, in declaration order; picking one
                    // stores it and closes the menu.
                    IssueType.entries.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(Str.issueLabel(t), color = androidx.compose.ui.graphics.Color.White) },
                            onClick = {
                                selectedType = t
                                typeMenuExpanded = false
                            }
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Description.
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text(Str.describeIssue) },
                enabled = !submitting,
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
                shape = glassShape,
                colors = glassFieldColors()
            )

            Spacer(Modifier.height(12.dp))

            // Photo attachments.
            if (photos.isNotEmpty()) {
                // Thumbnails are shown only when at least one photo is attached, each with its own
                // remove button.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(photos.size) { i ->
                        val file = photos[i]
                        Row(verticalAlignment = Alignment.Top) {
                            // Coil loads the thumbnail straight from the cache file and crops it
                            // to a 72 dp rounded square.
                            AsyncImage(
                                model = file,
                                contentDescription = Str.attachedPhoto,
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                            // The cache file is deleted before its entry is removed, so a removed
                            // photo leaves no file behind. The entry is removed by its file, not by
                            // the index from the last composition, so a second quick tap removes
                            // nothing else.
                            IconButton(
                                onClick = {
                                    file.delete()
                                    photos.remove(file)
                                },
                                enabled = !submitting,
                                modifier = Modifier.size(24.dp)
                            ) { Icon(Icons.Default.Close, contentDescription = Str.removePhoto) }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            // Disabled while submitting, so no photo can be added to a list that is being encoded.
            OutlinedButton(
                onClick = { attachPhoto() },
                enabled = !submitting,
                shape = pillShape,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = SpColors.glassFill,
                    contentColor = androidx.compose.ui.graphics.Color.White,
                    disabledContentColor = SpColors.slateDim
                ),
                border = androidx.compose.foundation.BorderStroke(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.14f))
            ) {
                Icon(Icons.Default.CameraAlt, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(Str.attachPhoto)
            }

            // Only the latest error is shown; submit clears it when a new attempt starts.
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = SpColors.red, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(20.dp))
            // The same three conditions as the guards in submit, so the button greys out until a
            // type is chosen and the description has non-whitespace text; while a report is in
            // flight it shows its loading state.
            GradientButton(
                text = Str.submitReport,
                onClick = ::submit,
                enabled = !submitting && selectedType != null && description.isNotBlank(),
                loading = submitting,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
