/*
 * Lays out the body of a phase detail card inside a caller's column, reading everything from the
 * TechPhase given at construction. Labelled rows for vehicle title, color, VIN, plate and RO
 * number come first. An optional tinted instructions box and an optional notes section follow.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivenex.technician.data.TechPhase
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpColors

/** The glass card body: vehicle facts, instructions, notes. */
internal class PhaseDetailCardContent(
    private val phase: TechPhase,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // InfoRow is called for all five fields unconditionally; only the two blocks below are
        // guarded.
        InfoRow(Str.vehicle, phase.vehicle.title)
        InfoRow(Str.color, phase.vehicle.color)
        InfoRow("VIN", phase.vehicle.vin)
        InfoRow(Str.plate, phase.vehicle.licensePlate)
        InfoRow("RO #", phase.invoiceNumber)
        // Whitespace-only instructions count as absent, so "  " skips both the spacer and the box.
        if (phase.instructions.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(SpColors.blue.copy(alpha = 0.12f))
                    .padding(10.dp),
            ) {
                Text(Str.instructions, color = SpColors.blue, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(2.dp))
                Text(phase.instructions, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Notes use the same blank rule as instructions, but they render as a slate label and
        // white text with no tinted box.
        if (phase.notes.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(Str.notes, color = SpColors.slate, style = MaterialTheme.typography.labelMedium)
            Text(phase.notes, color = Color.White, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
