package com.mivenex.technician.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

import com.mivenex.technician.ui.i18n.Str

// Shared composable lambdas for the capture screen, created once and reused.
internal object `ComposableSingletons$CaptureScreenKt` {
  /**
   * The lambda captures nothing, so it is created once as untracked (false) and the same instance
   * is reused wherever it appears.
   */
  internal val `lambda-1`: @Composable () -> Unit = composableLambdaInstance(106428859,
      false, @Composable {
    // Str.cancel doubles as the icon's accessibility label.
    Icon(Icons.Default.Close, Str.cancel, tint = Color.White)
  }) as @Composable () -> Unit
}
