/*
 * Passes the picker's current state values to VehiclePickerContent and handles a pick by assigning
 * the vehicle's current phase to the employee id and display name in the token store, in a
 * coroutine on the given scope.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mivenex.technician.Graph
import com.mivenex.technician.data.FloorVehicle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.JobsSheetContent(
    pickerLoading: MutableState<Boolean>,
    pickerError: MutableState<String?>,
    floorVehicles: MutableState<List<FloorVehicle>>,
    assigning: MutableState<Boolean>,
    scope: CoroutineScope,
    onOpenPhase: (String) -> Unit,
    showPicker: MutableState<Boolean>
) {
    // A vehicle with no current phase is ignored, so assigning is never set for it.
    VehiclePickerContent(
        pickerLoading.value,
        pickerError.value,
        floorVehicles.value,
        assigning.value,
        onPick = { fv ->
            val phaseId = fv.currentPhaseId ?: return@VehiclePickerContent
            assigning.value = true
            scope.launch {
                try {
                    Graph.repository.assignSelf(
                        phaseId,
                        Graph.tokenStore.employeeId,
                        Graph.tokenStore.displayName
                    )
                    // The picker closes and the phase opens only after assignSelf returns without
                    // throwing.
                    showPicker.value = false
                    onOpenPhase(phaseId)
                } catch (e: Exception) {
                    // On failure the picker stays open and pickerError gets the exception message,
                    // which can be null.
                    pickerError.value = e.message
                } finally {
                    // Runs on success, failure and cancellation alike, so assigning does not stay
                    // true after the call ends.
                    assigning.value = false
                }
            }
        }
    )
}
