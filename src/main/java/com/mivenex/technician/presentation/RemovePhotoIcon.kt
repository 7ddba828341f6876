/*
 * Draws a small white close icon whose localized content description names the remove-photo
 * action.
 */
package com.mivenex.technician.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

import com.mivenex.technician.ui.i18n.Str

@Composable
internal fun RemovePhotoIcon() {
    // The fixed 16 dp size matches the camera icon in AttachPhotoButtonContent, and the tint is
    // white rather than the inherited content color.
    Icon(
        Icons.Default.Close,
        contentDescription = Str.removePhoto,
        modifier = Modifier.size(16.dp),
        tint = Color.White,
    )
}
