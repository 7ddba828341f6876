package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

/**
 * Slot contents for the phase detail screen, each built once and shared. RowScope entries need a
 * RowScope receiver; the others fit any plain composable slot.
 */
internal object ComposableSingletonsPhaseDetailScreen {
  internal var lambda1: @Composable RowScope.() -> Unit = {
    SpinnerComposable(short = true)
  }

  internal var lambda2: @Composable RowScope.() -> Unit = {
    Text(text = Str.finish)
  }

  /**
   * These are vars, so reassigning one changes what every later read gets.
   */
  internal var lambda3: @Composable RowScope.() -> Unit = ComposableSingletonsPhaseDetailScreen3.content

  internal var lambda4: @Composable RowScope.() -> Unit = ComposableSingletonsPhaseDetailScreen4.content

  internal var lambda5: @Composable () -> Unit = ComposableSingletonsPhaseDetailScreen5.content

  internal var lambda6: @Composable () -> Unit = ComposableSingletonsPhaseDetailScreen6.content

  internal var lambda7: @Composable RowScope.() -> Unit = ComposableSingletonsPhaseDetailScreen7.content

  internal var lambda8: @Composable () -> Unit = ComposableSingletonsPhaseDetailScreen8.content

  internal var lambda9: @Composable () -> Unit = ComposableSingletonsPhaseDetailScreen9.content
}
