/*
 * Renders one part from the list as a full-width glass card, looking it up by the row index the
 * lazy list passes in.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mivenex.technician.data.VehiclePart
import com.mivenex.technician.ui.theme.GlassCard

internal class PartsScreenItem(private val items: List<VehiclePart>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside the list's bounds.
        val part = items[index]
        GlassCard(modifier = Modifier.fillMaxWidth()) { PartsScreenCardContent(part) }
    }
}
