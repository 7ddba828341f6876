package com.mivenex.technician.presentation

import androidx.compose.runtime.Composable

/** Stable singleton Composable lambdas for [UploadQueueScreen] slots. */
object UploadQueueScreenLambdas {
    /**
     * Built once when the object initializes and shared by every caller.
     */
    val lambda1: @Composable () -> Unit = { UploadQueueLambda1() }
    val lambda2: @Composable () -> Unit = { UploadQueueLambda2() }
}
