/*
 * Snapshot of clock-in state, open-since time, and geofence configuration with its radius.
 */
package com.mivenex.technician.data

data class ClockStatus(
    val clockedIn: Boolean,
    val openSince: Long?,
    val geofenceConfigured: Boolean,
    val radiusM: Int,
)
