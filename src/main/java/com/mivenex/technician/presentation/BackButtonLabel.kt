/*
 * Renders Str.back in the theme's blue, prefixed by a single angle quotation mark that serves as a
 * chevron.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpColors

@Composable
internal fun RowScope.BackButtonLabel() {
    Text("‹ ${Str.back}", color = SpColors.blue)
}
