package com.mivenex.technician.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpTopBar

// Shared composable lambdas for the jobs screen, created once and reused.
internal object `ComposableSingletons$JobsScreenKt` {
  /**
   * This is the title that lambda-2 passes to SpTopBar.
   */
  internal val `lambda-1`: @Composable () -> Unit = composableLambdaInstance(-1302004545,
      false, @Composable {
    Text(Str.assignedVehicles)
  }) as @Composable () -> Unit

  /**
   * This must stay declared after lambda-1. Object properties initialize in declaration order, so
   * moving it above would pass null to SpTopBar.
   */
  internal val `lambda-2`: @Composable () -> Unit = composableLambdaInstance(1034437255,
      false, @Composable {
    SpTopBar(`lambda-1`)
  }) as @Composable () -> Unit

  internal val `lambda-3`: @Composable () -> Unit = composableLambdaInstance(323846608,
      false, @Composable {
    Text(Str.pickVehicle)
  }) as @Composable () -> Unit

  internal val `lambda-4`: @Composable () -> Unit = composableLambdaInstance(-21069137,
      false, @Composable {
    // A null content description marks the car icon as decorative, so screen readers skip it.
    Icon(Icons.Filled.DirectionsCar, contentDescription = null)
  }) as @Composable () -> Unit
}
