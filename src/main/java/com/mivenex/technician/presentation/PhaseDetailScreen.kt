/*
 * Shows one work phase to a technician and lets them capture photos, finish the phase and message
 * a supervisor. PhaseDetailScreen keeps all screen state in remembered values: it loads the phase
 * from Graph.repository on entry, reloads it every ten seconds, and watches a local count of
 * queued photo uploads for the phase. Thumbnail taps set a URI that opens ZoomablePhotoDialog. The
 * finish button opens FinishPhaseDialog, which enables its confirm button only when photo rules
 * pass and the queue is empty. It calls completePhase and returns the resulting status through
 * onFinished, which sets a result banner and triggers one extra refresh.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.compose.AsyncImage

import com.mivenex.technician.Graph
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.data.TechPhase
import com.mivenex.technician.ui.StatusBadge
import com.mivenex.technician.ui.TechColors
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.photoModel
import com.mivenex.technician.ui.theme.GlassCard
import com.mivenex.technician.ui.theme.GradientButton
import com.mivenex.technician.ui.theme.SectionLabel
import com.mivenex.technician.ui.theme.SpColors
import com.mivenex.technician.ui.theme.SpTopBar
import com.mivenex.technician.ui.theme.glassFieldColors
import com.mivenex.technician.ui.theme.glassShape
import com.mivenex.technician.ui.theme.pillShape

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Phase detail screen: phase info, photo checklist and capture, the
 * Finish Phase dialog and a note to the supervisor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhaseDetailScreen(
    phaseId: String,
    onBack: () -> Unit,
    onTakePhoto: (stage: String) -> Unit,
    onReportIssue: (jobId: String, vehicleId: String) -> Unit,
    onOpenParts: () -> Unit = {},
) {
    // The phase is held as a MutableState object rather than only a delegated var, so the holder
    // itself can be handed to PhaseVehicleTitle while `phase` reads and writes the same state; it
    // stays null until the first successful fetch.
    val phaseState = remember { mutableStateOf<TechPhase?>(null) }
    var phase by phaseState
    // Starts true and is cleared after the first refresh attempt, whatever its outcome; together
    // with a null phase it picks spinner versus error text.
    var loading by remember { mutableStateOf(true) }
    // Message from the last failed refresh, cleared by the next successful one; it is displayed
    // only while no phase has loaded.
    var error by remember { mutableStateOf<String?>(null) }
    // True while FinishPhaseDialog is shown; set by the finish button, cleared by dismiss or by
    // onFinished.
    var showFinish by remember { mutableStateOf(false) }
    // A non-null value opens the full-size viewer for that photo; dismissing the viewer resets it
    // to null.
    var fullPhotoUri by remember { mutableStateOf<String?>(null) }
    // Banner text chosen in onFinished; nothing in this screen resets it afterwards, so it stays
    // until the screen leaves composition.
    var finishResult by remember { mutableStateOf<String?>(null) }
    // Free-text note to the supervisor.
    var note by remember { mutableStateOf("") }
    // True while a note request is in flight; it blocks a second send and swaps the button label.
    var sendingNote by remember { mutableStateOf(false) }
    // Result text under the send button; any edit to the note clears it.
    var noteFeedback by remember { mutableStateOf<String?>(null) }
    // Coroutine scope tied to this composition, used for sending notes and for the refresh that
    // follows a finish.
    val scope = rememberCoroutineScope()

    // Photo uploads still queued for this phase; finishing is blocked while
    // any remain.
    val pendingForPhase by remember(phaseId) {
        // Keyed on phaseId so the flow is rebuilt only when the phase changes; until it first
        // emits, the count reads 0 through `initial`.
        Graph.db.queuedPhotoDao()
            .pendingForPhaseFlow(phaseId)
    }.collectAsState(initial = 0)

    // Loads the phase and records the outcome in screen state. It is called by the polling loop
    // and after a successful finish.
    suspend fun refresh() {
        try {
            // On failure the previous phase value is kept, so the content keeps showing the last
            // good data.
            phase = Graph.repository.getPhase(phaseId)
            error = null
        } catch (e: TechApi.UnauthorizedException) {
            // Unauthorized: no error is shown here.
        } catch (e: Exception) {
            // e.message can be null, in which case the error branch falls back to
            // Str.couldNotLoadPhase.
            error = e.message
        } finally {
            // In finally so the first attempt always ends the spinner, including the unauthorized
            // case that sets nothing else.
            loading = false
        }
    }

    // Re-fetch on entry and every 10 s so photo counts and a supervisor
    // return reason stay current.
    LaunchedEffect(phaseId) {
        // Refresh runs before the delay, so the first load is immediate; the loop ends only when
        // the effect is cancelled by leaving composition or by a new phaseId.
        while (true) {
            refresh()
            delay(10_000L)
        }
    }

    // The content picks one of three layouts from loading, phase and error; the dialogs are
    // composed after the Scaffold.
    Scaffold(
        topBar = {
            SpTopBar(
                title = {
                    Column {
                        // PhaseVehicleTitle is given the state holder and returns a composable
                        // lambda, which the trailing () invokes in place.
                        PhaseVehicleTitle(phaseState)()
                        // Joins make and model with a space and trims, so make "Ford" with no
                        // model gives "Ford", and both missing gives "" and hides the line.
                        val vm =
                            "${phase?.vehicle?.make ?: ""} ${phase?.vehicle?.model ?: ""}".trim()
                        if (vm.isNotBlank()) {
                            Text(vm, style = MaterialTheme.typography.bodySmall, color = SpColors.slate)
                        }
                    }
                },
                onBack = onBack,
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        when {
            // First load still running with nothing to show: spinner.
            loading && phase == null -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = SpColors.blue, trackColor = SpColors.glassBorder)
                }
            }
            // Loading has finished without a phase, either from an error or an unauthorized
            // response.
            phase == null -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    // Shows the last error message, or the generic text when it is null.
                    Text(error ?: Str.couldNotLoadPhase, color = SpColors.slate)
                }
            }
            else -> {
                // Not null here, because the two branches above take every case where phase is
                // null.
                val p = phase!!
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                ) {
                    // The weighted title takes the free width, which keeps the status badge pinned
                    // to the end of the row.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${Str.stage} ${p.stageOrder}: ${p.stageName}",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.White,
                        )
                        StatusBadge(p.status)
                    }

                    // Supervisor-return banner, shown while the phase carries
                    // a return reason.
                    if (p.returnedReason != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "${Str.returnedBySupervisor}: ${p.returnedReason}",
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(6.dp))
                                .background(TechColors.ReturnedBanner)
                                .padding(8.dp),
                            color = TechColors.ReturnedBannerText,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Set only after FinishPhaseDialog reports success, with either the completed
                    // or the awaiting-approval wording.
                    if (finishResult != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            finishResult!!,
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(6.dp))
                                .background(SpColors.green.copy(alpha = 0.15f))
                                .padding(8.dp),
                            color = SpColors.green,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    Spacer(Modifier.height(14.dp))

                    // Vehicle & Phase Details card
                    GlassCard(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(14.dp),
                    ) {
                        // PhaseDetailCardContent(p) returns an object whose invoke() draws the
                        // card body inside the GlassCard scope.
                        with(PhaseDetailCardContent(p)) { invoke() }
                    }

                    Spacer(Modifier.height(14.dp))

                    // Photo checklist + captured thumbnails
                    SectionLabel(Str.photoChecklist)
                    Spacer(Modifier.height(6.dp))
                    // Each row shows a captured count and whether that kind of photo is required
                    // for this phase.
                    PhotoChecklistRow(Str.beforePhotos, p.beforePhotoCount, p.requireBefore)
                    PhotoChecklistRow(Str.afterPhotos, p.afterPhotoCount, p.requireAfter)

                    // Queue indicator for photos not yet uploaded.
                    if (pendingForPhase > 0) {
                        // Pending count comes from the local queue flow, not from the server
                        // phase, so it changes as soon as uploads finish or new captures are
                        // queued.
                        Text(
                            Str.pendingUploadsForPhase(pendingForPhase),
                            color = SpColors.amber,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Thumbnail strips appear only for stages that have photos; tapping one stores
                    // its URI, which opens the viewer.
                    if (p.beforePhotoUris.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        PhotoThumbnails(Str.before, p.beforePhotoUris) { fullPhotoUri = it }
                    }
                    if (p.afterPhotoUris.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        PhotoThumbnails(Str.after, p.afterPhotoUris) { fullPhotoUri = it }
                    }

                    Spacer(Modifier.height(20.dp))

                    // Photo capture row — Before / After
                    val canWork = p.status == "NOT_STARTED" || p.status == "IN_PROGRESS"
                    // Capture and finish are enabled only when the status is exactly "NOT_STARTED"
                    // or "IN_PROGRESS"; any other value, for example "COMPLETED", disables all
                    // three, while report-issue, parts and notes stay usable.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Passes the stage string "before" to the caller's capture handler; the
                        // After button passes "after".
                        OutlinedButton(
                            onClick = { onTakePhoto("before") },
                            modifier = Modifier.weight(1f),
                            enabled = canWork,
                            shape = pillShape,
                            border = BorderStroke(1.dp, if (canWork) Color.White.copy(alpha = 0.14f) else SpColors.glassBorder),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = SpColors.glassFill,
                                contentColor = Color.White,
                                disabledContentColor = SpColors.slateDim,
                            ),
                        ) {
                            BeforePhotoButtonContent()
                        }
                        OutlinedButton(
                            onClick = { onTakePhoto("after") },
                            modifier = Modifier.weight(1f),
                            enabled = canWork,
                            shape = pillShape,
                            border = BorderStroke(1.dp, if (canWork) Color.White.copy(alpha = 0.14f) else SpColors.glassBorder),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = SpColors.glassFill,
                                contentColor = Color.White,
                                disabledContentColor = SpColors.slateDim,
                            ),
                        ) {
                            AfterPhotoButtonContent()
                        }
                    }

                    // The finish button only sets showFinish; photo and queue checks are applied
                    // inside the dialog, not here.
                    Spacer(Modifier.height(10.dp))

                    // Photo validation lives in FinishPhaseDialog.
                    GradientButton(
                        text = Str.markPhaseFinished,
                        onClick = { showFinish = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canWork,
                    )

                    Spacer(Modifier.height(10.dp))
                    // Hands the phase's job id and vehicle id to the caller so the issue is filed
                    // against them.
                    OutlinedButton(
                        onClick = { onReportIssue(p.jobId, p.vehicle.id) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = pillShape,
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = SpColors.glassFill,
                            contentColor = Color.White,
                        ),
                        content = PhaseDetailScreenSingletons.reportIssueButton,
                    )
                    Spacer(Modifier.height(10.dp))
                    // onOpenParts defaults to a no-op, so the button does nothing unless the
                    // caller supplies a handler.
                    OutlinedButton(
                        onClick = onOpenParts,
                        modifier = Modifier.fillMaxWidth(),
                        shape = pillShape,
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = SpColors.glassFill,
                            contentColor = Color.White,
                        ),
                        content = PhaseDetailScreenSingletons.partsButton,
                    )

                    Spacer(Modifier.height(16.dp))
                    // Note to the supervisor.
                    Text(Str.noteToSupervisor, color = SpColors.slate)
                    Spacer(Modifier.height(6.dp))
                    // Clearing noteFeedback on every edit keeps an old sent or failed message from
                    // sitting under new text.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it; noteFeedback = null },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(Str.noteHint, color = SpColors.slateDim) },
                        minLines = 2,
                    )
                    Spacer(Modifier.height(8.dp))
                    // onClick trims the note and also checks sendingNote, so a click landing
                    // before recomposition disables the button cannot launch a second request;
                    // `enabled` uses isNotBlank, which matches the trimmed-non-empty test.
                    GradientButton(
                        text = if (sendingNote) Str.sendingNote else Str.sendNote,
                        onClick = {
                            val text = note.trim()
                            if (text.isNotEmpty() && !sendingNote) {
                                // Set before launching so the button disables and reads
                                // Str.sendingNote for the whole request.
                                sendingNote = true
                                noteFeedback = null
                                scope.launch {
                                    try {
                                        // The trimmed text is sent; the field is cleared only
                                        // after this call returns, so a failed send keeps the text
                                        // for another try.
                                        Graph.repository.addPhaseNote(phaseId, text)
                                        note = ""
                                        noteFeedback = Str.noteSent
                                    } catch (e: TechApi.UnauthorizedException) {
                                        // Unauthorized: no feedback is shown here.
                                    } catch (e: TechApi.ApiException) {
                                        // API failures show the error code next to the generic
                                        // failure text.
                                        noteFeedback = "${Str.noteFailed} (${e.code})"
                                    } catch (e: Exception) {
                                        // Any other failure shows only the generic text.
                                        noteFeedback = Str.noteFailed
                                    } finally {
                                        // Runs on every outcome, including unauthorized, where
                                        // noteFeedback stays null.
                                        sendingNote = false
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sendingNote && note.isNotBlank(),
                    )
                    // Shown only after a send attempt sets feedback and until the next edit.
                    noteFeedback?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = SpColors.slate)
                    }

                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // Full-size photo viewer with pinch-to-zoom.
    fullPhotoUri?.let { uri ->
        ZoomablePhotoDialog(model = photoModel(uri), onDismiss = { fullPhotoUri = null })
    }

    // Finish Phase dialog (photo validation + optional notes)
    phase?.let { p ->
        if (showFinish) {
            // Shown only while showFinish is set and a phase is loaded; the current pending count
            // is passed in, so the dialog updates as uploads drain.
            FinishPhaseDialog(
                phase = p,
                pendingForPhase = pendingForPhase,
                onDismiss = { showFinish = false },
                onFinished = { resultStatus ->
                    showFinish = false
                    finishResult = if (resultStatus == "COMPLETED" || resultStatus.isBlank() && !p.requiresApproval
                    ) {
                        // Chosen when the status is "COMPLETED", or when it is blank and the phase
                        // does not require approval; && binds tighter than ||, so a blank status
                        // with requiresApproval true falls through to the approval text.
                        Str.phaseCompleted
                    } else {
                        // Any other status, or a blank one on a phase that needs approval, is
                        // reported as awaiting supervisor approval.
                        Str.awaitingSupervisorApproval
                    }
                    scope.launch { refresh() }
                },
            )
        }
    }
}

/**
 * Draws a fixed 80 dp label column and a white value, so values line up across rows.
 */
@Composable
internal fun InfoRow(label: String, value: String) {
    // Blank values emit nothing, so empty fields leave no row or gap.
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(80.dp), color = SpColors.slate,
            style = MaterialTheme.typography.bodyMedium)
        Text(value, color = Color.White, fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Marks a photo kind as complete when it is optional or at least one photo exists: required with 0
 * shows an amber camera, while optional with 0 still shows a green check.
 */
@Composable
private fun PhotoChecklistRow(label: String, count: Int, required: Boolean) {
    val complete = !required || count > 0
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (complete) Icons.Filled.CheckCircle else Icons.Filled.PhotoCamera,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (complete) SpColors.green else SpColors.amber,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "$label: ${Str.capturedCount(count)} — ${if (required) Str.required else Str.optional}",
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Shows a label over a horizontally scrolling strip of 72 dp cropped thumbnails; each tap reports
 * that thumbnail's own URI back to the caller.
 */
@Composable
private fun PhotoThumbnails(
    label: String,
    uris: List<String>,
    onPhotoClick: (String) -> Unit,
) {
    Column {
        Text(label, color = SpColors.slate, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each URI is turned into an image model through photoModel before loading, the same
            // conversion the full-size viewer uses.
            items(uris) { uri ->
                AsyncImage(
                    model = photoModel(uri),
                    contentDescription = label,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onPhotoClick(uri) },
                )
            }
        }
    }
}

/** Full-size photo viewer with pinch-to-zoom + pan; the zoom state lives
 *  inside the dialog and starts over each time it opens. */
@Composable
private fun ZoomablePhotoDialog(model: Any?, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog content span the full screen width instead
    // of the platform's narrow dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Scale 1 with a zero offset is the unzoomed, centred starting view.
        var scale by remember { mutableStateOf(1f) }
        var offset by remember { mutableStateOf(Offset.Zero) }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.97f))
                .pointerInput(Unit) {
                    // Each gesture event multiplies the scale by the pinch factor and clamps it to
                    // 1..6, for example 5 × 1.5 = 7.5 becomes 6; rotation and centroid are
                    // ignored.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(1f, 6f)
                        // Once the scale falls back to 1 the offset is reset, which recentres the
                        // photo; while zoomed in, pan deltas add up with no bound.
                        offset = if (scale == 1f) Offset.Zero else offset + pan
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Fit shows the whole photo at scale 1; graphicsLayer scales it about its centre and
            // then shifts it by the pan offset.
            AsyncImage(
                model = model,
                contentDescription = "Full-size photo",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale, scaleY = scale,
                        translationX = offset.x, translationY = offset.y,
                    ),
            )
            // Composed after the image so the close button draws above it and stays usable while
            // zoomed in.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
            }
        }
    }
}

/**
 * Validates the phase against its photo rules and the upload queue, then submits completion with
 * optional notes. Notes, busy flag and error are local state; the status returned on success goes
 * to onFinished.
 */
@Composable
private fun FinishPhaseDialog(
    phase: TechPhase,
    pendingForPhase: Int,
    onDismiss: () -> Unit,
    onFinished: (String) -> Unit,
) {
    // Local to the dialog, so notes typed here are lost when it closes.
    var notes by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Example: requireBefore true with 0 photos gives false; requireBefore false gives true
    // whatever the count.
    val beforeOk = !phase.requireBefore || phase.beforePhotoCount > 0
    val afterOk = !phase.requireAfter || phase.afterPhotoCount > 0
    // A phase with queued photos is not finished — its proof doesn't exist yet.
    val queueClear = pendingForPhase == 0
    // Also false while submitting, so the confirm button cannot start a second request.
    val canSubmit = beforeOk && afterOk && queueClear && !submitting

    // Back presses and outside taps are ignored while a request is running, so the dialog cannot
    // close mid-submit.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        containerColor = SpColors.raised,
        titleContentColor = Color.White,
        textContentColor = SpColors.slate,
        title = PhaseDetailScreenSingletons.finishTitle,
        text = {
            Column {
                // The label gets Str.requiredParen appended only when that photo kind is required;
                // detail shows the count from the phase data.
                ValidationLine(
                    label = "${Str.beforePhotos}${if (phase.requireBefore) Str.requiredParen else ""}",
                    ok = beforeOk,
                    detail = "${Str.syncedCount(phase.beforePhotoCount)}",
                )
                ValidationLine(
                    label = "${Str.afterPhotos}${if (phase.requireAfter) Str.requiredParen else ""}",
                    ok = afterOk,
                    detail = "${Str.syncedCount(phase.afterPhotoCount)}",
                )
                // Turns red with a pending count while any upload for this phase is queued.
                ValidationLine(
                    label = Str.uploadQueueForPhase,
                    ok = queueClear,
                    detail = if (queueClear) Str.empty else Str.pendingCount(pendingForPhase),
                )
                // Extra red hint shown only while the queue blocks submission.
                if (!queueClear) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        Str.waitForUploads,
                        color = SpColors.red,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Locked while submitting so the notes sent cannot differ from what is shown.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = PhaseDetailScreenSingletons.notesLabel,
                    shape = glassShape,
                    colors = glassFieldColors(),
                    enabled = !submitting,
                )
                // Set by a failed completePhase call and cleared when the next attempt starts.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = SpColors.red, style = MaterialTheme.typography.bodySmall)
                }
                // Informational only; whether approval applies is decided in onFinished from the
                // returned status.
                if (phase.requiresApproval) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        Str.stageRequiresApproval,
                        color = SpColors.slate,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = canSubmit,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = SpColors.blue,
                    disabledContentColor = SpColors.slateDim,
                ),
                onClick = {
                    submitting = true
                    error = null
                    scope.launch {
                        // The confirm onClick has already set submitting and cleared the error
                        // before this coroutine runs.
                        try {
                            // Blank notes are left out of the request.
                            val status = Graph.repository.completePhase(
                                phaseId = phase.phaseId,
                                notes = notes.ifBlank { null },
                            )
                            // The parent closes the dialog, sets the banner and refreshes the
                            // phase in response.
                            onFinished(status)
                        } catch (e: CancellationException) {
                            // Rethrown ahead of the general Exception catch so cancellation of the
                            // scope ends the coroutine instead of showing up as an error.
                            throw e
                        } catch (e: TechApi.UnauthorizedException) {
                            // Unauthorized: no error is shown here.
                        } catch (e: TechApi.ApiException) {
                            // Shows the API error code and at most the first 150 characters of the
                            // response body.
                            error = "${Str.couldNotCompletePhase} (${e.code}): ${e.body.take(150)}"
                        } catch (e: Exception) {
                            // Uses the exception message when there is one, otherwise the generic
                            // failure text.
                            error = e.message ?: Str.couldNotCompletePhase
                        } finally {
                            // Re-enables the buttons on every outcome, including unauthorized,
                            // where no error is shown.
                            submitting = false
                        }
                    }
                },
            ) {
                // Both content pieces are called with the button's RowScope receiver passed as
                // their argument.
                if (submitting) PhaseDetailScreenSingletons.finishingSpinner(this)
                else PhaseDetailScreenSingletons.finishLabel(this)
            }
        },
        dismissButton = {
            TextButton(
                enabled = !submitting,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = SpColors.slate,
                    disabledContentColor = SpColors.slateDim,
                ),
                onClick = onDismiss,
            ) { Text(Str.cancel) }
        },
    )
}

/**
 * Draws a green check or a red warning icon from `ok`, followed by "label: detail".
 */
@Composable
private fun ValidationLine(label: String, ok: Boolean, detail: String) {
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (ok) Icons.Filled.CheckCircle else Icons.Filled.ReportProblem,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (ok) SpColors.green else SpColors.red,
        )
        Spacer(Modifier.width(6.dp))
        Text("$label: $detail", color = Color.White, style = MaterialTheme.typography.bodySmall)
    }
}

/** Progress spinner; [short] gives the small size that fits inside a button. */
@Composable
internal fun SpinnerComposable(short: Boolean) {
    // Pass short = true for the 16 dp size that fits inside a button; false gives 32 dp.
    CircularProgressIndicator(
        modifier = Modifier.size(if (short) 16.dp else 32.dp),
        color = SpColors.blue,
        strokeWidth = 2.dp,
        trackColor = SpColors.glassBorder,
    )
}
