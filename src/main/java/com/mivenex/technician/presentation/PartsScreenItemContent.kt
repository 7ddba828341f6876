/*
 * Draws the "log a part" form inside a lazy list item and submits it through sendParts on a
 * coroutine. PartsScreenItemContent takes its state holders from the caller and delegates private
 * properties to them, so every edit here writes into state the caller owns. Calling the object
 * draws the fields. Pressing the button sets sending, clears the message, and passes the current
 * values plus setter lambdas to sendParts, which lets it update name, message, config, loading and
 * sending.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.mivenex.technician.data.PhasePartsInfo
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GradientButton
import com.mivenex.technician.ui.theme.SectionLabel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PartsScreenItemContent(
    nameState: MutableState<String>,
    msgState: MutableState<String?>,
    partNumberState: MutableState<String>,
    qtyTextState: MutableState<String>,
    receivedState: MutableState<Boolean>,
    cfgState: MutableState<PhasePartsInfo?>,
    noteState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val phaseId: String,
    loadingState: MutableState<Boolean>,
) {
    /**
     * Each delegate reads and writes the holder's value, so assigning name updates nameState, and
     * reads inside invoke are tracked for recomposition.
     */
    private var name by nameState
    private var msg by msgState
    private var partNumber by partNumberState
    private var qtyText by qtyTextState
    private var received by receivedState
    private var cfg by cfgState
    private var note by noteState
    private var sending by sendingState
    private var loading by loadingState

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(6.dp))
        SectionLabel(Str.logAPart)
        OutlinedTextField(
            value = name,
            onValueChange = { v -> name = v; msg = null },
            label = { Text("Part name *") },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = partNumber,
                onValueChange = { partNumber = it },
                label = { Text("Part # (optional)") },
                modifier = Modifier.weight(2f),
            )
            // Typing or pasting "1a2" stores "12", and "-3" stores "3", so qtyText holds only
            // digits or is empty. It is handed on as text and not parsed here.
            OutlinedTextField(
                value = qtyText,
                // Only digits are kept in the quantity
                onValueChange = { v -> qtyText = v.filter(Character::isDigit) },
                label = { Text(Str.qty) },
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = received,
                onCheckedChange = { received = it },
            )
            Text(
                Str.markReceived,
                color = Color.White,
            )
        }
        // The note field shows only when cfg is non-null and canNote is true. A hidden note keeps
        // its value and is still passed to sendParts.
        if (cfg?.canNote == true) {
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                label = { Text(Str.notesOptional) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
        }
        // The button is disabled while sending or when the name is blank. The handler checks again
        // on the trimmed name: a name of " bolt " is sent as "bolt". Setting sending before
        // launching makes a second click return early.
        GradientButton(
            text = if (sending) Str.sendingNote else Str.logPart,
            enabled = !sending && name.isNotBlank(),
            onClick = {
                val n = name.trim()
                if (n.isEmpty() || sending) return@GradientButton
                sending = true
                msg = null
                scope.launch launch@{
                    // The name goes in as n, captured before launch. The other fields are read
                    // when the coroutine runs. Nothing in this class resets sending except the
                    // setSending lambda.
                    sendParts(
                        phaseId = phaseId,
                        name = n,
                        partNumber = partNumber,
                        qtyText = qtyText,
                        received = received,
                        note = note,
                        setName = { name = it },
                        setMsg = { msg = it },
                        setCfg = { cfg = it },
                        setLoading = { loading = it },
                        setSending = { sending = it },
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
