package com.mivenex.technician.data

/** Result of a clock punch. */
data class PunchResult(
    val action: String,
    val at: Long,
    val distanceM: Int,
)
