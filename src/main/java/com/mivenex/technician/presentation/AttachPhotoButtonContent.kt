/*
 * Draws the inside of the attach-photo button as a small camera icon, a 6 dp gap and a localized
 * label, laid out in the caller's row.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivenex.technician.ui.i18n.Str

@Composable
internal fun RowScope.AttachPhotoButtonContent() {
    // The content description is null because the label beside it already names the action for
    // accessibility services.
    Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(Str.attachPhoto)
}
