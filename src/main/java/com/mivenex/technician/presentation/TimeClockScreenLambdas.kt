package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Stable singleton Composable lambdas for [TimeClockScreen] slots. */
object TimeClockScreenLambdas {
    val title: @Composable () -> Unit = { TimeClockTitle() }
    /**
     * title is only read when topBar runs, so initialization order is not an issue.
     */
    val topBar: @Composable () -> Unit = { TimeClockTopBar() }
    val cancelLabel: @Composable RowScope.() -> Unit = { TimeClockCancelLabel() }
}
