package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Slot contents for the profile screen. topBar wraps title in a top bar, so replacing title
 * changes that bar's title.
 */
internal object ProfileScreenSingletons {
  internal var title: @Composable () -> Unit = ProfileTitle.content

  internal var topBar: @Composable () -> Unit = ProfileTopBar.content

  internal var changePasswordButton: @Composable RowScope.() -> Unit = ProfileChangePasswordButton.content

  internal var logOutButton: @Composable RowScope.() -> Unit = ProfileLogOutButton.content
}
