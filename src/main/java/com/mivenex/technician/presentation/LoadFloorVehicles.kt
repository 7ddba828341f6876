/*
 * Fetches floor vehicles from the repository into floorVehicles, or on failure puts the exception
 * message in pickerError and leaves the old list; pickerLoading becomes false either way.
 */
package com.mivenex.technician.presentation

import androidx.compose.runtime.MutableState
import com.mivenex.technician.Graph
import com.mivenex.technician.data.FloorVehicle

private suspend fun loadFloorVehicles(
    floorVehicles: MutableState<List<FloorVehicle>>,
    pickerError: MutableState<String?>,
    pickerLoading: MutableState<Boolean>
) {
    try {
        floorVehicles.value = Graph.repository.getFloorVehicles()
    } catch (e: Exception) {
        pickerError.value = e.message
    } finally {
        pickerLoading.value = false
    }
}
