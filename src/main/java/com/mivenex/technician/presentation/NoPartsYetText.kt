/*
 * Shows Str.noPartsYet in dimmed slate with the theme's small body typography, and can be called
 * only within a lazy list item's scope.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpColors

@Composable
internal fun LazyItemScope.NoPartsYetText() {
    Text(Str.noPartsYet, color = SpColors.slateDim, style = MaterialTheme.typography.bodySmall)
}
