/*
 * Renders SpTopBar with the shared TimeClockScreenLambdas.title lambda as its title.
 */
package com.mivenex.technician.presentation

import androidx.compose.runtime.Composable

import com.mivenex.technician.ui.theme.SpTopBar

@Composable
internal fun TimeClockTopBar() {
    SpTopBar(title = TimeClockScreenLambdas.title)
}
