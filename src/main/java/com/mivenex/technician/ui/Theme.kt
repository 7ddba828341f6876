/*
 * Provides TechTheme, a composable that passes its content straight to JayPulseTechnicianTheme.
 */
package com.mivenex.technician.ui

import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.theme.JayPulseTechnicianTheme

@Composable
fun TechTheme(content: @Composable () -> Unit) {
    // Delegates to the app-wide theme.
    JayPulseTechnicianTheme(content)
}
