/*
 * Shows a phase's parts and, when the loaded info allows, a form to log a part and a form to
 * upload a receipt. PartsScreen keeps all loading and form state in remembered MutableStates and
 * hands them to helper composables. refresh loads PhasePartsInfo into that state whenever phaseId
 * changes, and sendParts logs a part and then reloads the list the same way. A receipt is chosen
 * through the system content picker and uploaded by uploadReceipt in the screen's coroutine scope.
 * Failed loads are ignored so the last info stays on screen, while a failed log reports through
 * msg.
 */
package com.mivenex.technician.presentation

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivenex.technician.Graph
import com.mivenex.technician.data.PhasePartsInfo
import com.mivenex.technician.data.VehiclePart
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpColors
import com.mivenex.technician.ui.theme.SpTopBar
import kotlinx.coroutines.launch

/** A phase's parts, the form to log one and the form to file a receipt, as the server allows. */
@Composable
fun PartsScreen(phaseId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until a load succeeds. The list and both forms depend on it.
    val info = remember { mutableStateOf<PhasePartsInfo?>(null) }
    // Starts true so the first frame shows LoadingText instead of the empty-list text before
    // refresh runs.
    val loading = remember { mutableStateOf(true) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Part log form.
    val name = remember { mutableStateOf("") }
    val partNumber = remember { mutableStateOf("") }
    // Kept as text, and sendParts parses it. For example, "" or "abc" falls back to quantity 1.
    val qtyText = remember { mutableStateOf("1") }
    val received = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Receipt form.
    val vendor = remember { mutableStateOf("") }
    val receiptNote = remember { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }

    // Keyed on phaseId, so a different phase cancels any unfinished load and starts a new one.
    LaunchedEffect(phaseId) { refresh(phaseId, info, loading) }

    val pickReceipt = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before launching so the form shows the upload at once and any earlier message is
        // cleared.
        uploading.value = true
        msg.value = null
        scope.launch { uploadReceipt(context, uri, phaseId, vendor, receiptNote, msg, info, loading, uploading) }
    }

    Column(Modifier.fillMaxSize()) {
        SpTopBar(title = { Text(Str.partsTitle) }, onBack = onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val p = info.value
            // The !! is only reached when vehicleLabel is non-blank, and that can only happen when
            // p is non-null.
            if (!p?.vehicleLabel.isNullOrBlank()) item { PartsScreenVendorText(p!!.vehicleLabel)(this) }
            item { PartsOnVehicleLabel() }
            val parts = p?.parts.orEmpty()
            when {
                // Loading shows only while nothing has loaded yet. During a reload the old list
                // stays, and if the first load fails the empty text appears.
                p == null && loading.value -> item { LoadingText() }
                parts.isEmpty() -> item { NoPartsYetText() }
                else -> items(parts.size, key = { parts[it].id }) { PartsScreenItem(parts)(this, it) }
            }
            // A comparison with true treats a null p as not allowed. The receipt form below works
            // the same way.
            if (p?.canLog == true) {
                item {
                    Column {
                        PartsScreenItemContent(name, msg, partNumber, qtyText, received, info, note, sending, scope, phaseId, loading)(this@item)
                    }
                }
            }
            if (p?.canReceipt == true) {
                item { Column { PartsScreenFields(vendor, receiptNote, uploading, pickReceipt)(this@item) } }
            }
            // Whatever the last action reported appears below the forms.
            msg.value?.let { item { Text(it, color = SpColors.slate) } }
            item { PartsSpacer() }
        }
    }
}

/** Reloads the phase's parts; a failed load keeps what is shown. */
internal suspend fun refresh(
    phaseId: String,
    infoState: MutableState<PhasePartsInfo?>,
    loadingState: MutableState<Boolean>,
) {
    // The finally block clears this on both success and failure. An exception leaves infoState as
    // it was.
    loadingState.value = true
    try {
        infoState.value = Graph.repository.getPhaseParts(phaseId)
    } catch (e: Exception) {
    } finally {
        loadingState.value = false
    }
}

/** Logs one part; an empty quantity counts as 1. On success the name clears and the list reloads. */
internal suspend fun sendParts(
    phaseId: String,
    name: String,
    partNumber: String,
    qtyText: String,
    received: Boolean,
    note: String,
    setName: (String) -> Unit,
    setMsg: (String?) -> Unit,
    setCfg: (PhasePartsInfo?) -> Unit,
    setLoading: (Boolean) -> Unit,
    setSending: (Boolean) -> Unit,
) {
    try {
        // Only the part number and note are trimmed. For example, a quantity of "0" passes through
        // unchanged, while "" becomes 1.
        Graph.repository.logPart(phaseId, name, partNumber.trim(), qtyText.toIntOrNull() ?: 1, received, note.trim())
    } catch (e: Exception) {
        // Returns before the reload and leaves the name in place, so the same entry can be sent
        // again.
        setMsg(Str.logFailed)
        setSending(false)
        return
    }
    // Only the name resets. The part number, quantity, received flag and note carry over to the
    // next entry.
    setName("")
    setMsg(Str.partLogged)
    setSending(false)
    // Repeats refresh through setters. A failed reload is ignored and keeps the current list.
    setLoading(true)
    try {
        setCfg(Graph.repository.getPhaseParts(phaseId))
    } catch (e: Exception) {
    } finally {
        setLoading(false)
    }
}

/** A part's card body: name, number and quantity, status, notes. */
@Composable
internal fun PartsScreenCardContent(part: VehiclePart) {
    Text(part.name, color = Color.White, fontWeight = FontWeight.SemiBold)
    // For example, the number "A12" gives the prefix "#A12 · ", and a blank number gives no
    // prefix.
    val number = if (part.number.isNotBlank()) "#${part.number} · " else ""
    Text("$number${Str.qty} ${part.quantity}", color = SpColors.slate, style = MaterialTheme.typography.bodySmall)
    // A blank status or blank notes are left out entirely, not drawn as empty lines.
    if (part.status.isNotBlank()) Text(part.status, color = SpColors.blue, style = MaterialTheme.typography.labelSmall)
    if (part.notes.isNotBlank()) Text(part.notes, color = SpColors.slate, style = MaterialTheme.typography.bodySmall)
}
