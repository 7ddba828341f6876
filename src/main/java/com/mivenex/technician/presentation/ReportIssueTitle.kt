/*
 * Shares one lambda showing the localized report-issue text, the same string the report button
 * content uses.
 */
package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

internal object ReportIssueTitle {
  val content: @Composable () -> Unit = {
    Text(text = Str.reportIssue)
  }
}
