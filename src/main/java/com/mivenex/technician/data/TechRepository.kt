package com.mivenex.technician.data

import com.mivenex.technician.api.TechApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin repository that wraps [TechApi] and maps JSON responses to domain models.
 * All functions are `suspend` and throw on network / API errors.
 */
class TechRepository {

    // ---------------------------------------------------------------------------
    // Auth
    // ---------------------------------------------------------------------------

    suspend fun login(username: String, password: String): TechApi.LoginResponse =
        TechApi.login(username, password)

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        TechApi.post(
            "/api/auth/change-password",
            JSONObject().apply {
                put("currentPassword", currentPassword)
                put("newPassword", newPassword)
            },
        )
    }

    // ---------------------------------------------------------------------------
    // Jobs
    // ---------------------------------------------------------------------------

    suspend fun getAssignedPhases(): List<TechPhase> {
        val body = JSONObject(TechApi.get("/api/mobile/technician/jobs"))
        // A missing or non-array `data` gives an empty list, but a body that isn't a JSON object
        // throws from the constructor.
        val arr = body.optJSONArray("data") ?: JSONArray()
        val list = mutableListOf<TechPhase>()
        for (i in 0 until arr.length()) {
            // Elements that aren't JSON objects are skipped silently, so the result may be shorter
            // than the array.
            val obj = arr.optJSONObject(i) ?: continue
            list.add(TechPhase.fromJson(obj))
        }
        return list
    }

    /** Vehicles currently on the floor. */
    suspend fun getFloorVehicles(): List<FloorVehicle> {
        val body = JSONObject(TechApi.get("/api/mobile/technician/floor-vehicles"))
        val arr = body.optJSONArray("data") ?: JSONArray()
        val list = mutableListOf<FloorVehicle>()
        for (i in 0 until arr.length()) {
            // `continue` inside the argument skips non-object elements before `add` is called.
            list.add(FloorVehicle.fromJson(arr.optJSONObject(i) ?: continue))
        }
        return list
    }

    /**
     * Assigns the given employee to the phase.
     */
    suspend fun assignSelf(phaseId: String, employeeId: String, employeeName: String) {
        TechApi.put(
            "/api/jobs/phases/$phaseId/assign",
            JSONObject()
                .put("employeeId", employeeId)
                .put("employeeName", employeeName),
        )
    }

    /**
     * Single-phase detail — the same JSON shape as one [TechPhase] in
     * [getAssignedPhases].
     */
    suspend fun getPhase(phaseId: String): TechPhase {
        val json = JSONObject(TechApi.get("/api/mobile/technician/phases/$phaseId"))
        // Unwrap a `data` envelope if present.
        val payload = json.optJSONObject("data") ?: json
        return TechPhase.fromJson(payload)
    }

    /** @return The status reported by the server after completion, or an empty string. */
    suspend fun completePhase(phaseId: String, notes: String?): String {
        // Notes are left out entirely when null or blank, so the body may be an empty object.
        val body = JSONObject().apply { if (!notes.isNullOrBlank()) put("notes", notes) }
        val response = TechApi.post("/api/jobs/phases/$phaseId/complete", body)
        // The POST has already succeeded at this point, so a response body that isn't JSON yields
        // "" rather than throwing.
        val json = try { JSONObject(response) } catch (_: Exception) { null }
        val data = json?.optJSONObject("data")
        // Prefers the status inside the `data` envelope, then a top-level status, then "".
        // `ifBlank { null }` lets an empty or blank value fall through to the next source instead
        // of being returned.
        return data?.optString("status", "")?.ifBlank { null }
            ?: json?.optString("status", "")?.ifBlank { null }
            ?: ""
    }

    // ---------------------------------------------------------------------------
    // Photos
    // ---------------------------------------------------------------------------

    /**
     * @param photoDataUris Data URIs of the photos to upload.
     */
    suspend fun uploadPhotos(
        phaseId: String,
        kind: String,
        photoDataUris: List<String>,
        employeeId: String,
        employeeName: String,
    ) {
        TechApi.post(
            "/api/jobs/phases/$phaseId/photos",
            JSONObject().apply {
                // Each data URI becomes one string element of the JSON array, in list order.
                put("photoUris", JSONArray(photoDataUris))
                put("kind", kind)
                put("employeeId", employeeId)
                put("employeeName", employeeName)
            },
        )
    }

    // ---------------------------------------------------------------------------
    // Issue reports
    // ---------------------------------------------------------------------------

    /**
     * Report a problem. [jobId]/[phaseId]/[vehicleId] are sent only when
     * non-blank, photos only when there are any.
     */
    suspend fun reportIssue(
        type: IssueType,
        description: String,
        jobId: String? = null,
        phaseId: String? = null,
        vehicleId: String? = null,
        photoDataUris: List<String> = emptyList(),
    ) {
        TechApi.post(
            "/api/issue-reports",
            JSONObject().apply {
                put("type", type.apiValue)
                put("description", description)
                // Blank ids are left out instead of being sent as empty strings.
                if (!jobId.isNullOrBlank()) put("jobId", jobId)
                if (!phaseId.isNullOrBlank()) put("phaseId", phaseId)
                if (!vehicleId.isNullOrBlank()) put("vehicleId", vehicleId)
                // The photo field is sent only when there is at least one photo.
                if (photoDataUris.isNotEmpty()) put("photoUris", JSONArray(photoDataUris))
            },
        )
    }

    // ---------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------

    suspend fun getNotifications(): List<TechNotification> {
        val body = JSONObject(TechApi.get("/api/notifications"))
        // Accepts the list under either `data` or `notifications`. `data` wins when both are
        // present.
        val arr = body.optJSONArray("data") ?: body.optJSONArray("notifications") ?: JSONArray()
        val list = mutableListOf<TechNotification>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(TechNotification.fromJson(obj))
        }
        return list
    }

    suspend fun markNotificationRead(id: String) {
        // The read endpoint takes an empty JSON object as its body.
        TechApi.post("/api/notifications/$id/read", JSONObject())
    }

    // ---------------------------------------------------------------------------
    // Vehicle notes
    // ---------------------------------------------------------------------------

    /**
     * Adds a plain-text note to the phase.
     */
    suspend fun addPhaseNote(phaseId: String, note: String) {
        TechApi.post(
            "/api/mobile/technician/phases/$phaseId/note",
            JSONObject().put("note", note),
        )
    }

    // ---------------------------------------------------------------------------
    // Parts (technician job workflow — log parts / upload receipts)
    // ---------------------------------------------------------------------------

    /** Parts already on a phase + the technician's capabilities from the server. */
    suspend fun getPhaseParts(phaseId: String): PhasePartsInfo {
        val body = JSONObject(TechApi.get("/api/mobile/technician/phases/$phaseId/parts"))
        // A missing `data` object gives an empty parts list and all capability flags false.
        val data = body.optJSONObject("data") ?: JSONObject()
        val arr = data.optJSONArray("parts") ?: JSONArray()
        val items = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { items.add(it) }
        }
        // Missing string fields become "", and a missing quantity defaults to 1.
        val parts = items.map { o ->
            VehiclePart(
                id = o.optString("id"),
                name = o.optString("name"),
                number = o.optString("number"),
                quantity = o.optInt("quantity", 1),
                status = o.optString("status"),
                notes = o.optString("notes"),
            )
        }
        // Absent capability flags read as false.
        return PhasePartsInfo(
            vehicleLabel = data.optString("vehicleLabel"),
            canLog = data.optBoolean("canLog"),
            canReceipt = data.optBoolean("canReceipt"),
            canNote = data.optBoolean("canNote"),
            parts = parts,
        )
    }

    /** Log a part on the phase. */
    suspend fun logPart(
        phaseId: String,
        name: String,
        number: String,
        quantity: Int,
        received: Boolean,
        note: String,
    ) {
        TechApi.post(
            "/api/mobile/technician/phases/$phaseId/parts",
            JSONObject()
                .put("partName", name)
                .put("partNumber", number)
                .put("quantity", quantity)
                .put("received", received)
                .put("note", note),
        )
    }

    /**
     * Upload a receipt photo for the phase; [imageDataUri] is a data URI of the image.
     */
    suspend fun uploadPartsReceipt(
        phaseId: String,
        imageDataUri: String,
        vendor: String,
        note: String,
    ) {
        TechApi.post(
            "/api/mobile/technician/phases/$phaseId/parts/receipt",
            JSONObject()
                .put("imageDataUri", imageDataUri)
                .put("vendor", vendor)
                .put("note", note),
        )
    }
    // ---------------------------------------------------------------------------
    // Time clock. openSince is null unless the open punch reports a positive value.
    // ---------------------------------------------------------------------------

    /** Current punch status + geofence config. */
    suspend fun getClockStatus(): ClockStatus {
        val json = JSONObject(TechApi.get("/api/mobile/technician/clock"))
        // A response without `data` yields clockedIn = false rather than an error.
        val data = json.optJSONObject("data") ?: JSONObject()
        val open = data.optJSONObject("open")
        val geo = data.optJSONObject("geofence")
        // openSince is null when there is no open punch or its value is 0 or missing. A missing
        // geofence reads as not configured with a 300 m radius.
        return ClockStatus(
            clockedIn = data.optBoolean("clockedIn", false),
            openSince = if (open != null && open.optLong("clockInAt", 0L) > 0L)
                open.optLong("clockInAt", 0L) else null,
            geofenceConfigured = geo?.optBoolean("configured", false) ?: false,
            radiusM = geo?.optInt("radiusM", 300) ?: 300,
        )
    }

    /**
     * Punch in or out with the clock [token] and the technician's coordinates.
     */
    suspend fun punchClock(token: String?, lat: Double, lng: Double): PunchResult {
        // With org.json, putting a null value removes the key, so a null token is sent as a body
        // without a "token" field.
        val json = JSONObject(TechApi.post(
            "/api/mobile/technician/clock",
            JSONObject().put("token", token).put("lat", lat).put("lng", lng),
        ))
        val data = json.optJSONObject("data") ?: JSONObject()
        // Missing fields read as "", 0 and 0. Callers cannot tell an absent timestamp or distance
        // from a real zero.
        return PunchResult(
            action = data.optString("action", ""),
            at = data.optLong("at", 0L),
            distanceM = data.optInt("distanceM", 0),
        )
    }
}
