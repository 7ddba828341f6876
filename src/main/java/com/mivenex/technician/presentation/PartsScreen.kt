package com.mivenex.technician.presentation

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mivenex.technician.Graph
import com.mivenex.technician.data.PhasePartsInfo
import kotlinx.coroutines.launch

@Composable
fun PartsScreen(phaseId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This stays null until the first successful load, which hides the header line, parts list,
    // log form and receipt section.
    var pp by remember { mutableStateOf<PhasePartsInfo?>(null) }
    var loading by remember { mutableStateOf(true) }
    var msg by remember { mutableStateOf<String?>(null) }

    // Part log form (Log parts used)
    var pName by remember { mutableStateOf("") }
    var pNumber by remember { mutableStateOf("") }
    var pQty by remember { mutableStateOf("1") }
    var pRec by remember { mutableStateOf(false) }
    var pNote by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    // Receipt upload (Upload shop receipts)
    var rVendor by remember { mutableStateOf("") }
    var rNote by remember { mutableStateOf("") }
    var uploading by remember { mutableStateOf(false) }

    suspend fun refresh() {
        // Any load failure is swallowed, so pp keeps its previous value (null on first load) and
        // loading is still cleared, leaving the empty-state text on screen.
        try { pp = Graph.repository.getPhaseParts(phaseId) } catch (e: Exception) {}
        loading = false
    }

    // This is keyed on Unit, so it loads once when the screen enters composition and does not
    // reload if phaseId changes.
    LaunchedEffect(Unit) { refresh() }

    val pickReceipt = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The old message is cleared so that a result from an earlier action doesn't show during
        // this upload.
        uploading = true; msg = null
        scope.launch {
            try {
                val file = copyToCache(context, uri)
                // Vendor and note are read when the picker returns, not when it was launched, and
                // blank values are sent as null.
                Graph.repository.uploadPartsReceipt(phaseId, file, rVendor.ifBlank { null }, rNote.ifBlank { null })
                msg = "Receipt uploaded."
                // The message is set before reloading, so it stays visible even if the reload
                // fails silently.
                refresh()
            } catch (e: Exception) { msg = e.message ?: "Upload failed." }
            // This is reached after both success and failure, so the button is re-enabled and msg
            // holds either the result or the error.
            uploading = false
        }
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Header / back
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { onBack() }) { Text("← Back") }
                    Spacer(Modifier.width(8.dp))
                    Text("Parts & receipts", style = MaterialTheme.typography.headlineSmall)
                }
                pp?.let { p ->
                    Text("Repair order ${p.roNumber} · ${p.repairOrderNo}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }

        // Section: Log parts used
        item { Text("Log parts used", style = MaterialTheme.typography.titleMedium) }
        // While loading, or after a failed first load, this is empty and "No parts logged yet." is
        // shown.
        val parts = pp?.parts.orEmpty()
        if (parts.isEmpty()) {
            item { Text("No parts logged yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            // Keys must be unique within the list, because Compose throws on duplicate keys.
            // Keying by id lets rows keep their identity when refresh replaces the list.
            items(parts, key = { it.id }) { p ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(p.name, style = MaterialTheme.typography.titleSmall)
                        // A missing part number is shown as a dash.
                        Text("#${p.partNumber ?: "—"} · qty ${p.quantity}", style = MaterialTheme.typography.bodySmall)
                        // The vendor line appears if either the vendor or the vendor part number
                        // is present.
                        if (p.vendor != null || p.vendorPartNumber != null)
                            Text("Vendor: ${p.vendor ?: "—"}" + (p.vendorPartNumber?.let { " · opt# $it" } ?: ""), style = MaterialTheme.typography.bodySmall)
                        Text(if (p.received) "Received at bay" else "Ordered / not yet received",
                            color = if (p.received) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                        if (!p.note.isNullOrBlank()) Text("Note: ${p.note}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // A null pp makes this false, so the form stays hidden until data arrives.
        if (pp?.canLog == true) {
            item {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Log parts used", style = MaterialTheme.typography.titleSmall)
                        Text("Part #, quantity, and option # — used to match your shop receipt for payment.", style = MaterialTheme.typography.bodySmall)
                        OutlinedTextField(pName, { pName = it },
                            label = { Text("Part name (e.g. brake pads)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                            OutlinedTextField(pNumber, { pNumber = it },
                                label = { Text("Part #") }, singleLine = true, modifier = Modifier.weight(1f))
                            OutlinedTextField(pQty, { pQty = it },
                                label = { Text("Qty") }, singleLine = true, modifier = Modifier.weight(1f))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                            // This field is labelled "Option #" but its value is stored and sent
                            // as the part note.
                            OutlinedTextField(pNote, { pNote = it },
                                label = { Text("Option #") }, singleLine = true, modifier = Modifier.weight(1f))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(pRec, { pRec = it })
                            Text("Received at the bay")
                        }
                        Button(
                            onClick = {
                                if (pName.isBlank()) return@Button
                                saving = true
                                scope.launch {
                                    try {
                                        Graph.repository.recordPartUsage(
                                            phaseId, pName.trim(), pNumber.ifBlank { null },
                                            pQty.toIntOrNull() ?: 1, pRec, pNote.ifBlank { null }
                                        )
                                        // The form is reset only after a successful save, so a
                                        // failed save keeps what was typed.
                                        pName=""; pNumber=""; pQty="1"; pRec=false; pNote=""
                                        // nudge is read from the data loaded before this save,
                                        // since refresh() runs on the next line.
                                        pp?.nudge?.let { msg = it }
                                        refresh()
                                    } catch (e: Exception) { msg = e.message ?: "Could not save part." }
                                    // saving is reset on both success and failure, which
                                    // re-enables the button.
                                    saving = false
                                }
                            },
                            enabled = !saving && pName.isNotBlank(),
                            modifier = Modifier.heightIn(min = 48.dp)
                        ) { Text("Save part") }
                    }
                }
            }
        }

        // Section: Upload shop receipts
        if (pp?.canReceipt == true) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Upload receipts", style = MaterialTheme.typography.titleMedium)
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Snap the shop's receipt (or pick a file). It's kept for payment reconciliation — an accountant can verify your part numbers and quantities against it.")
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                                OutlinedTextField(rVendor, { rVendor = it },
                                    label = { Text("Vendor (optional)") }, singleLine = true, modifier = Modifier.weight(1f))
                                OutlinedTextField(rNote, { rNote = it },
                                    label = { Text("Note (optional)") }, singleLine = true, modifier = Modifier.weight(1f))
                            }
                            Button(
                                onClick = { pickReceipt.launch("image/*") },
                                enabled = !uploading,
                                modifier = Modifier.heightIn(min = 48.dp)
                            ) { Text(if (uploading) "Uploading…" else "+ Upload receipt photo") }
                        }
                    }
                }
            }
        }

        // Message / nudge feedback
        msg?.let { s ->
            item {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Text(s, modifier = Modifier.padding(12.dp))
                }
            }
        }
        // This adds space after the last card so it isn't flush with the bottom edge.
        item { Spacer(Modifier.height(40.dp)) }
    }
}
