/*
 * Shows a job filter's label as plain Material 3 text.
 */
package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun JobFilterLabel(filter: JobFilter) {
    Text(filter.label)
}
