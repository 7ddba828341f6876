/*
 * Keeps one row-scoped lambda showing the localized parts title, which fits a button's RowScope
 * content slot.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

internal object PhaseDetailPartsButton {
  val content: @Composable RowScope.() -> Unit = {
    Text(text = Str.partsTitle)
  }
}
