/*
 * Holds the app's content back until the store's update check has answered. On first composition
 * it asks the update manager for AppUpdateInfo, waits at most five seconds, and decides whether an
 * immediate update is required. Content composes only after a "not required" decision, which is
 * also the decision reached on a failure or timeout; while the check runs nothing is drawn, and a
 * required update keeps the screen empty for as long as this composition lives.
 */
package com.mivenex.technician.update

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** The store's update manager; a host without the Play Store hands in a stand-in here. */
var updateManagerFactory: (Context) -> AppUpdateManager = { AppUpdateManagerFactory.create(it) }

/**
 * After 5 000 ms withTimeoutOrNull gives null, which is handled exactly like a failed lookup.
 */
private const val STORE_TIMEOUT_MS = 5_000L
private const val UPDATE_REQUEST_CODE = 4201

/**
 * Asks the store whether an update must be installed before the app may be used. [content] shows
 * once the answer is "no", or when the store can't be reached in time; a required update starts
 * the store's full-screen update flow and keeps the app held.
 */
@Composable
fun UpdateGate(content: @Composable () -> Unit) {
    val activity = LocalContext.current as Activity
    // Three states: null while asking, true once an update flow was started, false when the app
    // may show.
    var held by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) {
        val manager = updateManagerFactory(activity)
        val info = withTimeoutOrNull(STORE_TIMEOUT_MS) {
            // Bridges the Play Task to a coroutine; a failure resumes with null instead of
            // throwing, so every outcome reaches the same decision below.
            suspendCancellableCoroutine<AppUpdateInfo?> { cont ->
                manager.appUpdateInfo
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resume(null) }
            }
        }
        val availability = info?.updateAvailability()
        // && binds tighter than ||: required when an update the developer triggered is already in
        // progress, or when one is available and may be installed immediately.
        val required = availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ||
            availability == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
        if (required) {
            // info is non-null here, because both ways of making required true need a non-null
            // availability.
            manager.startUpdateFlowForResult(
                info!!, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), UPDATE_REQUEST_CODE,
            )
        }
        held = required
    }
    // held == null and held == true both leave the screen empty.
    if (held == false) content()
}
