/*
 * Renders Str.partsOnVehicle as a heading through the theme's SectionLabel, within a lazy list
 * item's scope.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SectionLabel

@Composable
internal fun LazyItemScope.PartsOnVehicleLabel() {
    SectionLabel(Str.partsOnVehicle)
}
