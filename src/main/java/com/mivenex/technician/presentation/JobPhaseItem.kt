/*
 * Renders the phase at index as a job card whose click reports that phase's id to onOpenPhase.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mivenex.technician.data.TechPhase

@Composable
private fun LazyItemScope.JobPhaseItem(
    items: List<TechPhase>,
    index: Int,
    onOpenPhase: (String) -> Unit
) {
    val phase = items[index]
    JobCard(phase) { onOpenPhase(phase.phaseId) }
}
