/*
 * Shows the Str.qty string as plain, default-styled text.
 */
package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

@Composable
internal fun QtyText() {
    Text(Str.qty)
}
