/*
 * Inserts an empty Spacer 24 dp high and zero wide inside a lazy list item, opening a vertical gap
 * between neighbouring items.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PartsSpacer() {
    Spacer(Modifier.height(24.dp))
}
