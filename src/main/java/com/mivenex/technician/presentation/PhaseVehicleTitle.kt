package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mivenex.technician.data.TechPhase
import com.mivenex.technician.ui.i18n.Str

/** Top-bar title: the vehicle under work, or a generic label if unknown or blank. */
internal class PhaseVehicleTitle(
    private val phaseState: MutableState<TechPhase?>,
) {
    @Composable
    operator fun invoke() {
        val p = phaseState.value
        // ifBlank covers an empty title; the elvis covers a null phase, vehicle or title.
        Text(p?.vehicle?.title?.ifBlank { Str.vehicle } ?: Str.vehicle)
    }
}
