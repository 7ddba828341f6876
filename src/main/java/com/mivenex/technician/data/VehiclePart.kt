/*
 * Plain value holder for one part: name, number, quantity, status and notes.
 */
package com.mivenex.technician.data

data class VehiclePart(
    val id: String,
    val name: String,
    val number: String,
    val quantity: Int,
    val status: String,
    val notes: String
)
