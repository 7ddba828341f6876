/*
 * Posts a note to a phase and reports the outcome through shared state, resetting the sending flag
 * whatever happens.
 */
package com.mivenex.technician.presentation

import androidx.compose.runtime.MutableState
import com.mivenex.technician.Graph
import com.mivenex.technician.ui.i18n.Str

/** Posts [body] to the phase, marking sending/result state. */
internal class PhaseNoteSubmit(
    private val phaseId: String,
    private val body: String,
    private val noteText: MutableState<String>,
    private val noteMsg: MutableState<String>,
    private val noteSending: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            Graph.repository.addPhaseNote(phaseId, body)
            // The input is cleared only after the post succeeds, so a failed send keeps the typed
            // text for a retry.
            noteText.value = ""
            noteMsg.value = Str.noteSent
        } catch (e: Exception) {
            noteMsg.value = e.message ?: Str.noteFailed
        } finally {
            noteSending.value = false
        }
    }
}
