/*
 * Shows the technician's assigned phases as a filterable list of job cards that refreshes itself,
 * and lets them pick a vehicle from the floor in a bottom sheet. JobsScreen keeps all its state in
 * remembered Compose values. A polling effect fills the phase list, the filter chips narrow it
 * through matchesFilter, and each JobCard passes its phaseId back through onOpenPhase. The
 * floating button opens the picker sheet and loads floor vehicles in the composition's coroutine
 * scope. The sheet content is handed the picker state holders, that scope and onOpenPhase.
 * VehiclePickerContent and JobCard hold no state: each draws what it is given, a FloorVehicle list
 * or a single TechPhase.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivenex.technician.Graph
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.data.FloorVehicle
import com.mivenex.technician.data.TechPhase
import com.mivenex.technician.ui.PhotoRequirementChip
import com.mivenex.technician.ui.StatusBadge
import com.mivenex.technician.ui.TechColors
import com.mivenex.technician.ui.statusLabel
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GlassCard
import com.mivenex.technician.ui.theme.SpColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Open an assigned vehicle's job card, or start one from the floor. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JobsScreen(onOpenPhase: (phaseId: String) -> Unit) {
    // Holds the last successfully fetched phases. A failed refresh leaves the previous list in
    // place, so stale cards stay visible next to the error line.
    val phases = remember { mutableStateOf<List<TechPhase>>(emptyList()) }
    // Starts true so the spinner shows until the first fetch ends. The finally block clears it
    // after that first attempt, whether it succeeded or failed, and nothing sets it back to true.
    val loading = remember { mutableStateOf(true) }
    // Holds the message of the latest refresh failure that was not an auth error, and the next
    // success clears it. An exception with a null message stores null, so no error line appears
    // for it.
    val error = remember { mutableStateOf<String?>(null) }
    val filter = remember { mutableStateOf(JobFilter.ALL) }
    // This scope is tied to this composition, so picker loads launched from the click handler are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Vehicle picker state (floor payload + sheet).
    val showPicker = remember { mutableStateOf(false) }
    // The list is not cleared when the sheet reopens. If a reload hits UnauthorizedException, the
    // previous list is shown again once loading ends.
    val floorVehicles = remember { mutableStateOf<List<FloorVehicle>>(emptyList()) }
    val pickerLoading = remember { mutableStateOf(false) }
    val pickerError = remember { mutableStateOf<String?>(null) }
    // The sheet's dismiss handler reads this flag and ignores dismissal while it is true.
    val assigning = remember { mutableStateOf(false) }
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The effect is keyed on Unit, so the loop starts once per entry into composition and
    // recomposition does not restart it. Leaving composition cancels it, at the latest at the
    // delay.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                // Each success replaces the whole list rather than merging it into the old one.
                phases.value = Graph.repository.getAssignedPhases()
                error.value = null
            } catch (e: TechApi.UnauthorizedException) {
                // Unauthorized is not shown as a refresh error.
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                loading.value = false
            }
            // The wait starts after each attempt completes, so the real interval is 10 s plus
            // request time. For example, a 2 s fetch gives a poll roughly every 12 s.
            delay(10_000)
        }
    }

    Scaffold(
        topBar = JobsScreenSingletons.topBar,
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = JobsScreenSingletons.pickVehicleLabel,
                icon = JobsScreenSingletons.carIcon,
                onClick = {
                    showPicker.value = true
                    pickerError.value = null
                    pickerLoading.value = true
                    scope.launch {
                        // This runs after the click handler has already set loading and cleared
                        // the old error, so the sheet's first frame shows a spinner rather than a
                        // previous error.
                        try {
                            floorVehicles.value = Graph.repository.getFloorVehicles()
                        } catch (e: TechApi.UnauthorizedException) {
                            // Unauthorized is not shown as a picker error.
                        } catch (e: Exception) {
                            pickerError.value = e.message
                        } finally {
                            // Cleared in finally so the spinner stops in all three cases: success,
                            // a shown error, or a silently ignored unauthorized response.
                            pickerLoading.value = false
                        }
                    }
                },
                containerColor = SpColors.blue,
                contentColor = Color.White,
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Scrolls horizontally so chips beyond the screen width stay reachable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips follow the declaration order of JobFilter. The when below is exhaustive,
                // so a new entry needs a label branch here and a branch in matchesFilter.
                JobFilter.entries.forEach { f ->
                    FilterChip(
                        selected = filter.value == f,
                        onClick = { filter.value = f },
                        label = {
                            Text(
                                when (f) {
                                    JobFilter.ALL -> Str.filterAll
                                    JobFilter.IN_PROGRESS -> Str.filterInProgress
                                    JobFilter.WAITING_ON_ME -> Str.filterWaitingOnMe
                                    JobFilter.AWAITING_SUPERVISOR -> Str.filterAwaitingSupervisor
                                    JobFilter.COMPLETED_TODAY -> Str.filterCompletedToday
                                },
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = SpColors.glassFill,
                            labelColor = SpColors.slate,
                            selectedContainerColor = SpColors.blue.copy(alpha = 0.2f),
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
            }

            // The error is shown above the list, not instead of it, so stale phases stay visible
            // while refreshes fail.
            error.value?.let {
                Text(
                    "${Str.couldNotRefresh}: $it",
                    color = SpColors.red,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }

            // This is recomputed on every recomposition from the current list and filter, so a new
            // poll result or a chip tap re-filters at once.
            val filtered = phases.value.filter { phase -> matchesFilter(phase, filter.value) }

            // Loading wins only until the first fetch finishes. After that, an empty result shows
            // the empty message, even when the fetch failed and the list is simply empty.
            if (loading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = SpColors.blue, trackColor = SpColors.glassBorder)
                }
            } else if (filtered.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(Str.noVehiclesForFilter, color = SpColors.slate)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are keyed by phaseId so they keep their identity across polls that
                    // reorder or replace the list. A duplicate phaseId in one list makes
                    // LazyColumn throw.
                    items(filtered, key = { it.phaseId }) { phase ->
                        JobCard(phase, onClick = { onOpenPhase(phase.phaseId) })
                    }
                }
            }
        }

        // Vehicle picker bottom sheet.
        if (showPicker.value) {
            // Dismissal requests are ignored while assigning is true, so the sheet stays open
            // until that flag is cleared.
            ModalBottomSheet(
                onDismissRequest = { if (!assigning.value) showPicker.value = false },
                sheetState = sheetState,
                containerColor = SpColors.glassFill,
            ) {
                // Picking assigns the technician to the vehicle's current phase, then opens it.
                JobsSheetContent(pickerLoading, pickerError, floorVehicles, assigning, scope, onOpenPhase, showPicker)
            }
        }
    }
}

/**
 * Renders the picker body from plain values and holds no state of its own. Each card's click
 * handler is built by VehiclePickAction from the assigning flag, the vehicle and onPick.
 */
@Composable
internal fun VehiclePickerContent(
    loading: Boolean,
    error: String?,
    vehicles: List<FloorVehicle>,
    assigning: Boolean,
    onPick: (FloorVehicle) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Text(
            Str.pickVehicleTitle,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
        )
        Text(
            Str.pickVehicleHint,
            color = SpColors.slate,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )

        // Branches are checked in order. A spinner hides any error or list, and an error hides the
        // list even when vehicles from an earlier load are still held.
        when {
            loading -> Box(
                Modifier.fillMaxWidth().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = SpColors.blue, trackColor = SpColors.glassBorder)
            }
            error != null -> Text("${Str.couldNotRefresh}: $error", color = SpColors.red)
            vehicles.isEmpty() -> Text(Str.noVehiclesOnFloor, color = SpColors.slate)
            else -> LazyColumn(
                modifier = Modifier.fillMaxWidth().height(420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The list gets a fixed 420 dp height so it scrolls inside the sheet. Items are
                // keyed by jobId, which must be unique within the list.
                items(vehicles, key = { it.jobId }) { vehicle ->
                    GlassCard(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = VehiclePickAction(assigning, vehicle, onPick),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                vehicle.title.ifBlank { Str.vehicle },
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = Color.White,
                                modifier = Modifier.weight(1f),
                            )
                            // Green when in progress, blue otherwise.
                            val running = vehicle.currentStatus == "in_progress" || vehicle.currentStatus == "IN_PROGRESS"
                            // The text colour, the border at 60% alpha and the fill at 18% alpha
                            // all come from the same green-or-blue choice, so the badge stays one
                            // hue.
                            Text(
                                statusLabel(vehicle.currentStatus),
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = if (running) SpColors.green else SpColors.blue,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(3.dp))
                                    .border(1.dp, (if (running) SpColors.green else SpColors.blue).copy(alpha = 0.6f), RoundedCornerShape(3.dp))
                                    .background((if (running) SpColors.green else SpColors.blue).copy(alpha = 0.18f))
                                    .padding(horizontal = 6.dp, vertical = 3.dp),
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Plate and invoice are each optional, and the 8 dp gap is added only
                            // when both are present. For example, a blank plate leaves the invoice
                            // text flush at the start of the row.
                            if (vehicle.licensePlate.isNotBlank()) {
                                Text(
                                    vehicle.licensePlate,
                                    color = Color.White,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.labelMedium,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(SpColors.glassBright)
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                )
                                if (vehicle.invoiceNumber.isNotBlank()) Spacer(Modifier.width(8.dp))
                            }
                            if (vehicle.invoiceNumber.isNotBlank()) {
                                Text("RO# ${vehicle.invoiceNumber}", color = SpColors.slate, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                        // The stage line is skipped for a null or blank name, and a string of only
                        // spaces counts as blank.
                        val next = vehicle.currentStageName
                        if (!next.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "${Str.stage}: $next",
                                color = SpColors.slate,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        // The value is shown as the raw string with no formatting. Only null hides
                        // it, so an empty string still adds the 2 dp spacer and an empty text
                        // line.
                        val eta = vehicle.estimatedCompletion
                        if (eta != null) {
                            Spacer(Modifier.height(2.dp))
                            Text(
                                eta,
                                color = SpColors.slate,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Status checks compare exact uppercase strings. A phase whose status arrives in another case
 * matches ALL, and WAITING_ON_ME only through returnedReason.
 */
private fun matchesFilter(phase: TechPhase, filter: JobFilter): Boolean = when (filter) {
    JobFilter.ALL -> true
    JobFilter.IN_PROGRESS -> phase.status == "IN_PROGRESS"
    // Filters overlap. An IN_PROGRESS phase appears under both IN_PROGRESS and WAITING_ON_ME, and
    // a phase with a returnedReason appears here whatever its status.
    JobFilter.WAITING_ON_ME -> phase.status == "NOT_STARTED" ||
        phase.status == "IN_PROGRESS" ||
        phase.returnedReason != null
    JobFilter.AWAITING_SUPERVISOR -> phase.status == "AWAITING_APPROVAL"
    JobFilter.COMPLETED_TODAY -> {
        // A new formatter is built on every call, which means once per phase on each recomposition
        // while this filter is active. It formats in the device's default time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = fmt.format(Date())
        // DTO may be epoch-millis or ISO; compare date portion when present.
        val completedDay = phase.completedAt?.let { raw ->
            raw.toLongOrNull()?.let { fmt.format(Date(it)) } ?: raw.take(10)
        }
        // A numeric completedAt is read as epoch milliseconds and formatted as a local date. A
        // non-numeric one such as "YYYY-MM-DDThh:mm:ssZ" is cut to its first ten characters and
        // compared as text. A null completedAt gives null, which never equals today.
        phase.status == "COMPLETED" && completedDay == today
    }
}

@Composable
internal fun JobCard(phase: TechPhase, onClick: () -> Unit) {
    // The whole card is the click target, and the caller supplies the action; JobsScreen passes
    // one that opens the phase by its id.
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = onClick,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = phase.vehicle.title.ifBlank { Str.vehicle },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                modifier = Modifier.weight(1f),
            )
            StatusBadge(phase.status)
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (phase.vehicle.licensePlate.isNotBlank()) {
                Text(
                    phase.vehicle.licensePlate,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(SpColors.glassBright)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
                // Here the gap follows the plate whenever the plate is shown, whether or not an
                // invoice number follows.
                Spacer(Modifier.width(8.dp))
            }
            if (phase.invoiceNumber.isNotBlank()) {
                Text("RO# ${phase.invoiceNumber}", color = SpColors.slate, style = MaterialTheme.typography.labelMedium)
            }
        }
        Spacer(Modifier.height(6.dp))
        // For example, stageOrder 3 with stageName Paint renders as the stage label followed by "
        // 3: Paint".
        Text(
            "${Str.stage} ${phase.stageOrder}: ${phase.stageName}",
            color = SpColors.blue,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Counts and requirement flags are passed straight from the phase, and
            // PhotoRequirementChip decides how to present them.
            PhotoRequirementChip(Str.before, phase.beforePhotoCount, phase.requireBefore)
            PhotoRequirementChip(Str.after, phase.afterPhotoCount, phase.requireAfter)
        }
        // The banner appears whenever returnedReason is non-null, so an empty reason still shows
        // the banner with just the label and colon.
        phase.returnedReason?.let { reason ->
            Spacer(Modifier.height(8.dp))
            Text(
                "${Str.returnedBySupervisor}: $reason",
                color = TechColors.ReturnedBannerText,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(TechColors.ReturnedBanner)
                    .padding(8.dp),
            )
        }
    }
}
