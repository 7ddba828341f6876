/*
 * Holds one shared row-scoped lambda that shows the localized cancel text in a button-like slot.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

internal object PhaseDetailCancelLabel {
  val content: @Composable RowScope.() -> Unit = {
    Text(text = Str.cancel)
  }
}
