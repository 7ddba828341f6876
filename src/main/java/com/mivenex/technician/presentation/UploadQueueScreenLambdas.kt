package com.mivenex.technician.presentation

import androidx.compose.runtime.Composable

/** Stable singleton Composable lambdas for [UploadQueueScreen] slots. */
object UploadQueueScreenLambdas {
    /**
     * Built once when the object initializes and shared by every caller.
     */
    val title: @Composable () -> Unit = { UploadQueueTitle() }
    val retryIcon: @Composable () -> Unit = { RetryFailedIcon() }
}
