/*
 * Shares one lambda that renders the localized note hint text in any plain composable slot.
 */
package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

internal object PhaseDetailNoteHint {
  val content: @Composable () -> Unit = {
    Text(text = Str.noteHint)
  }
}
