package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivenex.technician.ui.i18n.Str

// Second, separate instance of the part note label.
@Composable
internal fun PartNoteTextAlt() {
    // Shows the same string as PartNoteText; editing one leaves the other unchanged.
    Text(Str.partNote)
}
