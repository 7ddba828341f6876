/*
 * Provides the log-out button content as one reused row-scoped lambda: a 16dp logout icon, a 6dp
 * gap, then the localized label.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivenex.technician.ui.i18n.Str

internal object ProfileLogOutButton {
  /**
   * The auto-mirrored icon flips in right-to-left layouts, and with a null description only the
   * text is announced.
   */
  val content: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Logout,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = Str.logOut)
  }
}
