/*
 * Builds the report-issue button content as one reused row-scoped lambda: an orange warning icon,
 * a gap, then the localized label that ReportIssueTitle also uses.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpColors

internal object PhaseDetailReportIssueButton {
  /**
   * The icon has no description, so accessibility services read only the text, and the 6dp spacer
   * keeps the 16dp icon apart from it.
   */
  val content: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.ReportProblem,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = SpColors.orange
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = Str.reportIssue)
  }
}
