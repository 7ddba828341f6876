/*
 * Draws a white refresh icon whose localized description names retrying failed items, and
 * UploadQueueScreenLambdas.retryIcon wraps it.
 */
package com.mivenex.technician.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.mivenex.technician.ui.i18n.Str

@Composable
internal fun RetryFailedIcon() {
    // With no size modifier, the icon keeps the Material default of 24 dp.
    Icon(
        Icons.Default.Refresh,
        contentDescription = Str.retryFailed,
        tint = Color.White,
    )
}
