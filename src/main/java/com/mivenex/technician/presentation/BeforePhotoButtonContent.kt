/*
 * Fills a row, such as a Material button's content, with a 16 dp camera icon, a 6 dp gap and the
 * Str.beforePhoto text.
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
internal fun RowScope.BeforePhotoButtonContent() {
    // With no content description, accessibility services skip the icon and announce only the
    // label text beside it.
    Icon(
        imageVector = Icons.Default.PhotoCamera,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(Str.beforePhoto)
}
