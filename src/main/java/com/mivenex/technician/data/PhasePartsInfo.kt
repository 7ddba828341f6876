package com.mivenex.technician.data

/** The tech's authority for a phase + the vehicle's parts. */
data class PhasePartsInfo(
    val vehicleLabel: String,
    val canLog: Boolean,
    val canReceipt: Boolean,
    val canNote: Boolean,
    val parts: List<VehiclePart>,
)
