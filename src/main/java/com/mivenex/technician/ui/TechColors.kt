/*
 * Maps job statuses and banner roles onto the shared SpColors palette; the fills use 15% alpha,
 * like the badge backgrounds.
 */
package com.mivenex.technician.ui

import androidx.compose.ui.graphics.Color
import com.mivenex.technician.ui.theme.SpColors

object TechColors {
    val StatusNotStarted = SpColors.slate
    val StatusInProgress = SpColors.blue
    val StatusAwaitingApproval = SpColors.amber
    val StatusCompleted = SpColors.green
    val ReturnedBanner = SpColors.red.copy(alpha = 0.15f)
    val ReturnedBannerText = Color(0xFFFCA5A5)
    val WarningContainer = SpColors.amber.copy(alpha = 0.15f)
}
