package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.mivenex.technician.ui.i18n.Str

@Composable
internal fun TimeClockLambda1() {
    // Plain title text that TimeClockLambda2 reaches through TimeClockScreenLambdas.lambda1.
    Text(Str.clockTitle)
}
