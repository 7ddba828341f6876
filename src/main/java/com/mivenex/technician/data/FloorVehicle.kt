/*
 * Builds a flat vehicle record from a JSON object that holds job fields, a nested vehicle object
 * and an optional current-phase object; absent strings become empty.
 */
package com.mivenex.technician.data

import org.json.JSONObject

data class FloorVehicle(
    val jobId: String,
    val year: String, val make: String, val model: String, val color: String,
    val vinLast4: String, val licensePlate: String,
    val photoUri: String?,
    val currentPhaseId: String?, val currentStageName: String, val currentStatus: String,
    val assignedToMe: Boolean, val assigned: Boolean,
    val invoiceNumber: String, val estimatedCompletion: String?,
) {
    /**
     * Joins only the non-blank parts, so year "", make "Honda" and model "Civic" give "Honda
     * Civic" with no leading space.
     */
    val title: String get() = listOf(year, make, model).filter { it.isNotBlank() }.joinToString(" ")

    companion object {
        fun fromJson(o: JSONObject): FloorVehicle {
            // A missing vehicle object is replaced by an empty one, so every vehicle field
            // defaults to an empty string.
            val v = o.optJSONObject("vehicle") ?: JSONObject()
            // With no current phase, the phase id is null, the stage name and status are empty,
            // and both assignment flags are false.
            val cp = o.optJSONObject("currentPhase")
            // A blank photo URI, phase id or completion becomes null; completion also becomes null
            // for the literal text "null".
            return FloorVehicle(
                jobId = o.optString("jobId", ""),
                year = v.optString("year", ""),
                make = v.optString("make", ""),
                model = v.optString("model", ""),
                color = v.optString("color", ""),
                vinLast4 = v.optString("vinLast4", ""),
                licensePlate = v.optString("licensePlate", ""),
                photoUri = v.optString("photoUri", "").ifBlank { null },
                currentPhaseId = cp?.optString("phaseId", "")?.ifBlank { null },
                currentStageName = cp?.optString("stageName", "") ?: "",
                currentStatus = cp?.optString("status", "") ?: "",
                assignedToMe = cp?.optBoolean("assignedToMe", false) ?: false,
                assigned = cp?.optBoolean("assigned", false) ?: false,
                invoiceNumber = o.optString("invoiceNumber", ""),
                estimatedCompletion = o.optString("estimatedCompletion", "").let { if (it.isBlank() || it == "null") null else it },
            )
        }
    }
}
