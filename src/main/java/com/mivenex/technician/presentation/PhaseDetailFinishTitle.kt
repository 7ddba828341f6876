package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

internal object PhaseDetailFinishTitle {
  /**
   * This is a plain-slot label, separate from finishLabel's Str.finish text.
   */
  val content: @Composable () -> Unit = {
    Text(text = Str.markPhaseFinished)
  }
}
