/*
 * Holds one vehicle's identifying details and builds it from a JSON object. A null object or
 * absent keys give empty strings rather than failing.
 */
package com.mivenex.technician.data

import org.json.JSONObject

data class TechVehicle(
    val id: String,
    val year: String,
    val make: String,
    val model: String,
    val color: String,
    val vin: String,
    val licensePlate: String,
    val photoUri: String?
) {
    /**
     * Joins only the non-blank parts with single spaces, e.g. year "2019", make "", model "Van"
     * gives "2019 Van".
     */
    val title: String
        get() = listOf(year, make, model).filter { it.isNotBlank() }.joinToString(" ")

    companion object {
        // photoUri is the only field that becomes null: a blank or absent value maps to null.
        fun fromJson(json: JSONObject?): TechVehicle {
            if (json == null) return TechVehicle("", "", "", "", "", "", "", null)
            return TechVehicle(
                id = json.optString("id", ""),
                year = json.optString("year", ""),
                make = json.optString("make", ""),
                model = json.optString("model", ""),
                color = json.optString("color", ""),
                vin = json.optString("vin", ""),
                licensePlate = json.optString("licensePlate", ""),
                photoUri = json.optString("photoUri", "").ifBlank { null }
            )
        }
    }
}
