/*
 * Supplies one reusable close-icon lambda whose fixed description is what accessibility services
 * read out for it.
 */
package com.mivenex.technician.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object PhaseDetailCloseIcon {
  /**
   * The tint is fixed to white, so it does not follow the surrounding content color.
   */
  val content: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        tint = Color.White
    )
  }
}
