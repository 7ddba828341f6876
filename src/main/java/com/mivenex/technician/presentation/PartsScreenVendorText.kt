/*
 * Renders a fixed string, given at construction, as a lazy-list row in the theme's slate colour.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.theme.SpColors

internal class PartsScreenVendorText(private val text: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            text = text,
            color = SpColors.slate
        )
    }
}
