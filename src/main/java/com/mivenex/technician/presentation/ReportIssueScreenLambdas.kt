package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Stable singleton Composable lambdas for [ReportIssueScreen] slots. */
object ReportIssueScreenLambdas {
    /**
     * Each lambda is built once, so slots receive the same instance on every recomposition.
     */
    val title: @Composable () -> Unit = ReportIssueTitle.content
    val backIcon: @Composable () -> Unit = { ReportIssueBackIcon() }
    val issueTypeLabel: @Composable () -> Unit = { IssueTypeLabel() }
    val descriptionLabel: @Composable () -> Unit = { IssueDescriptionLabel() }
    val removePhotoIcon: @Composable () -> Unit = { RemovePhotoIcon() }
    /**
     * Declared with a RowScope receiver because AttachPhotoButtonContent is a RowScope extension.
     */
    val attachPhotoButton: @Composable RowScope.() -> Unit = { AttachPhotoButtonContent() }
}
