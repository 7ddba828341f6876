package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

/**
 * Slot contents for the phase detail screen, each built once and shared. RowScope entries need a
 * RowScope receiver; the others fit any plain composable slot.
 */
internal object PhaseDetailScreenSingletons {
  internal var finishingSpinner: @Composable RowScope.() -> Unit = {
    SpinnerComposable(short = true)
  }

  internal var finishLabel: @Composable RowScope.() -> Unit = {
    Text(text = Str.finish)
  }

  /**
   * These are vars, so reassigning one changes what every later read gets.
   */
  internal var reportIssueButton: @Composable RowScope.() -> Unit = PhaseDetailReportIssueButton.content

  internal var partsButton: @Composable RowScope.() -> Unit = PhaseDetailPartsButton.content

  internal var noteHint: @Composable () -> Unit = PhaseDetailNoteHint.content

  internal var closeIcon: @Composable () -> Unit = PhaseDetailCloseIcon.content

  internal var cancelLabel: @Composable RowScope.() -> Unit = PhaseDetailCancelLabel.content

  internal var finishTitle: @Composable () -> Unit = PhaseDetailFinishTitle.content

  internal var notesLabel: @Composable () -> Unit = PhaseDetailNotesLabel.content
}
