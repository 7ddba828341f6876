package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.mivenex.technician.ui.i18n.Str

@Composable
internal fun TimeClockTitle() {
    // Plain title text that TimeClockTopBar reaches through TimeClockScreenLambdas.title.
    Text(Str.clockTitle)
}
