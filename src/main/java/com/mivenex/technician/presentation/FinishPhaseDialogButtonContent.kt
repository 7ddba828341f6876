/*
 * Renders the confirm button's content for the finish-phase dialog from a shared submitting flag:
 * a small blue 16dp spinner while the flag is true, otherwise the localized finish label. It must
 * be invoked with a RowScope receiver.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpColors

/** Confirm button content: spinner while submitting, else the finish label. */
internal class FinishPhaseDialogButtonContent(
    private val submitting: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading submitting.value here subscribes this composable to that state, so flipping the
        // flag recomposes it and swaps spinner and label.
        if (submitting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = SpColors.blue,
                strokeWidth = 2.dp,
                trackColor = SpColors.glassBorder,
            )
        } else {
            Text(Str.finish)
        }
    }
}
