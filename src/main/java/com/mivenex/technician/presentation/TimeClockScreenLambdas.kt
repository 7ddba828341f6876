package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Stable singleton Composable lambdas for [TimeClockScreen] slots. */
object TimeClockScreenLambdas {
    val lambda1: @Composable () -> Unit = { TimeClockLambda1() }
    /**
     * lambda1 is only read when lambda2 runs, so initialization order is not an issue.
     */
    val lambda2: @Composable () -> Unit = { TimeClockLambda2() }
    val lambda3: @Composable RowScope.() -> Unit = { TimeClockLambda3() }
}
