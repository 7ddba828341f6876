package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

internal object ProfileTitle {
  /**
   * This is the title text that ProfileTopBar places in its top bar.
   */
  val content: @Composable () -> Unit = {
    Text(text = Str.profileSecurity)
  }
}
