/*
 * Completes a phase through the repository with the dialog's notes and passes the returned string
 * to onFinished. On failure it writes the exception message, or a fallback, into the shared error
 * state. It only clears the submitting flag and never sets it.
 */
package com.mivenex.technician.presentation

import androidx.compose.runtime.MutableState
import com.mivenex.technician.Graph
import com.mivenex.technician.data.TechPhase
import com.mivenex.technician.ui.i18n.Str
import kotlinx.coroutines.CancellationException

/** Submits finish, surfaces errors inline. */
internal class FinishPhaseDialogSubmit(
    private val phase: TechPhase,
    private val onFinished: (String) -> Unit,
    private val notes: MutableState<String>,
    private val error: MutableState<String>,
    private val submitting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // Blank notes are sent as null, so "  " means no note at all.
            val backend = Graph.repository.completePhase(phase.phaseId, notes.value.ifBlank { null })
            onFinished(backend)
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of showing up as an error;
            // finally still clears submitting.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: Str.couldNotCompletePhase
        } finally {
            submitting.value = false
        }
    }
}
