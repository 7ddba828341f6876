package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Stable singleton Composable lambdas for [ReportIssueScreen] slots. */
object ReportIssueScreenLambdas {
    /**
     * Each lambda is built once, so slots receive the same instance on every recomposition.
     */
    val lambda1: @Composable () -> Unit = ComposableSingletonsReportIssueScreen1.content
    val lambda2: @Composable () -> Unit = { ReportIssueLambda2() }
    val lambda3: @Composable () -> Unit = { ReportIssueLambda3() }
    val lambda4: @Composable () -> Unit = { ReportIssueLambda4() }
    val lambda5: @Composable () -> Unit = { ReportIssueLambda5() }
    /**
     * Declared with a RowScope receiver because ReportIssueLambda6 is a RowScope extension.
     */
    val lambda6: @Composable RowScope.() -> Unit = { ReportIssueLambda6() }
}
