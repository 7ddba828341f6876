/*
 * Draws the receipt-filing controls for one lazy-list row: a vendor field, an optional update-line
 * field and a button that opens the image picker. Both text fields read from and write straight
 * back to the MutableState holders passed in, so the caller that owns them always sees the current
 * text. While uploadingState is true, the button shows the sending label and is disabled.
 */
package com.mivenex.technician.presentation

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GradientButton
import com.mivenex.technician.ui.theme.SectionLabel

internal class PartsScreenFields(
    private val vendorState: MutableState<String>,
    private val receiptNoteState: MutableState<String>,
    private val uploadingState: MutableState<Boolean>,
    private val pickReceipt: ManagedActivityResultLauncher<String, Uri?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(6.dp))
        SectionLabel(Str.filePartsReceipt)
        OutlinedTextField(
            value = vendorState.value, onValueChange = { vendorState.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text(Str.vendor) })
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = receiptNoteState.value, onValueChange = { receiptNoteState.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Update line (optional)") })
        Spacer(Modifier.height(8.dp))
        GradientButton(
            text = if (uploadingState.value) Str.sendingNote else Str.pickReceiptPhoto,
            onClick = { if (!uploadingState.value) pickReceipt.launch("image/*") },
            modifier = Modifier.fillMaxWidth(), enabled = !uploadingState.value
        )
    }
}
