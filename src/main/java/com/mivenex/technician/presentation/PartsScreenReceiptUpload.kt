/*
 * Sends the vendor and note text trimmed. Status text for the user goes to msgState.
 */
package com.mivenex.technician.presentation

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.mivenex.technician.Graph
import com.mivenex.technician.data.PhasePartsInfo
import com.mivenex.technician.ui.i18n.Str
import kotlin.text.trim

// Reads the picked image, sends it as a base64 data URI and reloads the phase's parts.
internal suspend fun uploadReceipt(
    context: Context, uri: Uri, phaseId: String,
    vendorState: MutableState<String>,
    receiptNoteState: MutableState<String>,
    msgState: MutableState<String?>,
    infoState: MutableState<PhasePartsInfo?>,
    loadingState: MutableState<Boolean>,
    uploadingState: MutableState<Boolean>,
) {
    try {
        // Reads the whole file into memory; if the resolver returns no stream, an empty byte array
        // is encoded and sent.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        // Falls back to image/jpeg when the resolver reports no type.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val dataUri = "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        Graph.repository.uploadPartsReceipt(phaseId, dataUri, vendorState.value.trim(), receiptNoteState.value.trim())
        msgState.value = Str.receiptFiled
        // The fields are cleared only after the repository call returns, so a failed upload keeps
        // what the user typed.
        vendorState.value = ""; receiptNoteState.value = ""
        refresh(phaseId, infoState, loadingState)
    } catch (e: Exception) { msgState.value = e.message ?: Str.receiptFailed } finally { uploadingState.value = false }
}
