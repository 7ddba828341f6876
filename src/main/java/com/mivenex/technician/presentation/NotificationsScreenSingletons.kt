package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpTopBar

// Shared composable lambdas for the notifications screen, created once and reused.
internal object `ComposableSingletons$NotificationsScreenKt` {
  internal val `lambda-1`: @Composable () -> Unit = composableLambdaInstance(-160167112,
      false, @Composable {
    Text(Str.notifications)
  }) as @Composable () -> Unit

  /**
   * This depends on lambda-1 being initialized first. Declaration order sets initialization order,
   * so moving it above would pass null.
   */
  internal val `lambda-2`: @Composable () -> Unit = composableLambdaInstance(191809136,
      false, @Composable {
    SpTopBar(`lambda-1`)
  }) as @Composable () -> Unit
}
