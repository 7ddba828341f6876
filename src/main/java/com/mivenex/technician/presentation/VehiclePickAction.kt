/*
 * Click action that passes the vehicle to onPick only while no assignment is running and the
 * vehicle has a current phase.
 */
package com.mivenex.technician.presentation

import com.mivenex.technician.data.FloorVehicle

internal class VehiclePickAction(private val assigning: Boolean, private val vehicle: FloorVehicle, private val onPick: (FloorVehicle) -> Unit) : Function0<Unit> {
    override fun invoke() { if (!assigning && vehicle.currentPhaseId != null) onPick(vehicle) }
}
