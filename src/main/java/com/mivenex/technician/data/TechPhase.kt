/*
 * Models one stage of a technician job, parsed from JSON by fromJson, which fills missing keys
 * with defaults and nests a TechVehicle parsed from "vehicle". Optional timestamps and the
 * returned reason become null rather than empty text, and the photo URI arrays become lists of
 * strings.
 */
package com.mivenex.technician.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Technician job phase model.
 */
data class TechPhase(
    val phaseId: String,
    val jobId: String,
    val invoiceNumber: String,
    val status: String,
    val stageName: String,
    val stageOrder: Int,
    val requiresApproval: Boolean,
    val requireBefore: Boolean,
    val requireAfter: Boolean,
    val beforePhotoCount: Int,
    val afterPhotoCount: Int,
    val notes: String,
    val instructions: String,
    val returnedReason: String?,
    val assignedAt: String?,
    val acceptedAt: String?,
    val completedAt: String?,
    val vehicle: TechVehicle,
    val beforePhotoUris: List<String> = emptyList(),
    val afterPhotoUris: List<String> = emptyList()
) {
    companion object {
        /**
         * Status values are compared as plain strings; fromJson does not check that a parsed
         * status is one of them.
         */
        const val STATUS_COMPLETED = "COMPLETED"
        const val STATUS_IN_PROGRESS = "IN_PROGRESS"
        const val STATUS_AWAITING_APPROVAL = "AWAITING_APPROVAL"
        const val STATUS_NOT_STARTED = "NOT_STARTED"

        /**
         * When "status" is absent, it defaults to NOT_STARTED and the counts default to zero.
         */
        fun fromJson(o: JSONObject): TechPhase = TechPhase(
            phaseId = o.optString("phaseId", ""),
            jobId = o.optString("jobId", ""),
            invoiceNumber = o.optString("invoiceNumber", ""),
            status = o.optString("status", STATUS_NOT_STARTED),
            stageName = o.optString("stageName", ""),
            stageOrder = o.optInt("stageOrder", 0),
            requiresApproval = o.optBoolean("requiresApproval", false),
            requireBefore = o.optBoolean("requireBefore", false),
            requireAfter = o.optBoolean("requireAfter", false),
            beforePhotoCount = o.optInt("beforePhotoCount", 0),
            afterPhotoCount = o.optInt("afterPhotoCount", 0),
            notes = o.optString("notes", ""),
            instructions = o.optString("instructions", ""),
            returnedReason = o.optString("returnedReason", "").let { if (it.isBlank() || it == "null") null else it },
            assignedAt = o.optString("assignedAt", "").let { if (it.isBlank() || it == "null") null else it },
            acceptedAt = o.optString("acceptedAt", "").let { if (it.isBlank() || it == "null") null else it },
            completedAt = o.optString("completedAt", "").let { if (it.isBlank() || it == "null") null else it },
            vehicle = TechVehicle.fromJson(o.optJSONObject("vehicle")),
            beforePhotoUris = stringList(o.optJSONArray("beforePhotoUris")),
            afterPhotoUris = stringList(o.optJSONArray("afterPhotoUris"))
        )

        /**
         * A missing array gives an empty list, so the photo lists are never null.
         */
        private fun stringList(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                // Blank entries are dropped, so ["a", "", "b"] yields ["a", "b"], and the list can
                // be shorter than the array.
                arr.optString(i, "").takeIf { it.isNotBlank() }?.let { out.add(it) }
            }
            return out
        }
    }
}
