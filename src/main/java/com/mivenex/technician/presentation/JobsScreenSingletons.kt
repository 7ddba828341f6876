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
internal object JobsScreenSingletons {
  /**
   * This is the title that topBar passes to SpTopBar.
   */
  internal val title: @Composable () -> Unit = composableLambdaInstance(-1302004545,
      false, @Composable {
    Text(Str.assignedVehicles)
  }) as @Composable () -> Unit

  /**
   * This must stay declared after title. Object properties initialize in declaration order, so
   * moving it above would pass null to SpTopBar.
   */
  internal val topBar: @Composable () -> Unit = composableLambdaInstance(1034437255,
      false, @Composable {
    SpTopBar(title)
  }) as @Composable () -> Unit

  internal val pickVehicleLabel: @Composable () -> Unit = composableLambdaInstance(323846608,
      false, @Composable {
    Text(Str.pickVehicle)
  }) as @Composable () -> Unit

  internal val carIcon: @Composable () -> Unit = composableLambdaInstance(-21069137,
      false, @Composable {
    // A null content description marks the car icon as decorative, so screen readers skip it.
    Icon(Icons.Filled.DirectionsCar, contentDescription = null)
  }) as @Composable () -> Unit
}
