/*
 * Draws the localized Str.uploadQueue string as a bare Text, so its whole look comes from the text
 * style of the surrounding composition.
 */
package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.mivenex.technician.ui.i18n.Str

@Composable
internal fun UploadQueueTitle() {
    // Text has no style of its own, so it takes the hosting slot's defaults.
    Text(Str.uploadQueue)
}
