package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Slot contents for the profile screen. lambda2 wraps lambda1 in a top bar, so replacing lambda1
 * changes that bar's title.
 */
internal object ComposableSingletonsProfileScreen {
  internal var lambda1: @Composable () -> Unit = ComposableSingletonsProfileScreen1.content

  internal var lambda2: @Composable () -> Unit = ComposableSingletonsProfileScreen2.content

  internal var lambda3: @Composable RowScope.() -> Unit = ComposableSingletonsProfileScreen3.content

  internal var lambda4: @Composable RowScope.() -> Unit = ComposableSingletonsProfileScreen4.content
}
