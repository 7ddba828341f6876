package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpTopBar

// Shared composable lambdas for the notifications screen, created once and reused.
internal object NotificationsScreenSingletons {
  internal val title: @Composable () -> Unit = composableLambdaInstance(-160167112,
      false, @Composable {
    Text(Str.notifications)
  }) as @Composable () -> Unit

  /**
   * This depends on title being initialized first. Declaration order sets initialization order,
   * so moving it above would pass null.
   */
  internal val topBar: @Composable () -> Unit = composableLambdaInstance(191809136,
      false, @Composable {
    SpTopBar(title)
  }) as @Composable () -> Unit
}
