/*
 * Shares one lambda that renders the localized optional-notes label in a plain composable slot.
 */
package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

internal object PhaseDetailNotesLabel {
  val content: @Composable () -> Unit = {
    Text(text = Str.notesOptional)
  }
}
