/*
 * Holds one technician notification parsed from JSON; fromJson gives every missing key a default
 * value rather than failing.
 */
package com.mivenex.technician.data

import org.json.JSONObject

/**
 * Technician notification model.
 */
data class TechNotification(
    val id: String,
    val title: String,
    val message: String,
    val read: Boolean,
    val createdAt: String
) {
    companion object {
        /**
         * "message" falls back to "body", and "read" falls back to "isRead" and then false;
         * {"body":"Hi","isRead":true} gives message "Hi", read true.
         */
        fun fromJson(o: JSONObject): TechNotification = TechNotification(
            id = o.optString("id", ""),
            title = o.optString("title", ""),
            message = o.optString("message", o.optString("body", "")),
            read = o.optBoolean("read", o.optBoolean("isRead", false)),
            createdAt = o.optString("createdAt", "")
        )
    }
}
