/*
 * Shows the Str.partName string as plain text with default styling.
 */
package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

@Composable
internal fun PartNameText() {
    Text(Str.partName)
}
