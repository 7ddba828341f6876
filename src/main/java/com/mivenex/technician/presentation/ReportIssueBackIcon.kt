/*
 * Draws the white back-arrow icon for the report-issue screen, with a localized description.
 */
package com.mivenex.technician.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.mivenex.technician.ui.i18n.Str

@Composable
internal fun ReportIssueBackIcon() {
    // The AutoMirrored arrow flips in right-to-left layouts, so it still points toward back.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = Str.back,
        tint = Color.White,
    )
}
