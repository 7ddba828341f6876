/*
 * Shows the localized cancel text in white, and the RowScope receiver lets
 * TimeClockScreenLambdas.cancelLabel call it from a row slot.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.mivenex.technician.ui.i18n.Str

@Composable
internal fun RowScope.TimeClockCancelLabel() {
    Text(Str.clockCancel, color = Color.White)
}
