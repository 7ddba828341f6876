/*
 * Provides the change-password button content as one reused row-scoped lambda: a 16dp lock icon, a
 * 6dp gap, then the localized label.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivenex.technician.ui.i18n.Str

internal object ProfileChangePasswordButton {
  /**
   * With no tint argument, the icon takes the surrounding content color, and its null description
   * leaves the label as the only text that is spoken.
   */
  val content: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = Str.changePassword)
  }
}
