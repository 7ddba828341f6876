package com.mivenex.technician.presentation

import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.theme.SpTopBar

internal object ProfileTopBar {
  /**
   * title is read at composition, not at object initialization, so the mutual reference causes
   * no ordering issue.
   */
  val content: @Composable () -> Unit = {
    SpTopBar(title = ProfileScreenSingletons.title)
  }
}
