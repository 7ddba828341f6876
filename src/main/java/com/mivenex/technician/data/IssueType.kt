/*
 * Fixed set of issue categories, each pairing the string sent to the API with a readable label.
 */
package com.mivenex.technician.data

/**
 * Each apiValue equals its constant's name but is stored separately, so renaming a constant keeps
 * the sent text.
 */
enum class IssueType(val apiValue: String, val label: String) {
    ADDITIONAL_DAMAGE("ADDITIONAL_DAMAGE", "Additional Damage Found"),
    INCORRECT_PART("INCORRECT_PART", "Incorrect Part"),
    MISSING_PART("MISSING_PART", "Missing Part"),
    DAMAGED_PART("DAMAGED_PART", "Damaged Part"),
    SAFETY("SAFETY", "Safety Concern"),
    PROCEDURE_QUESTION("PROCEDURE_QUESTION", "Procedure Question"),
    SUPERVISOR_REVIEW("SUPERVISOR_REVIEW", "Supervisor Review Needed"),
    CALIBRATION("CALIBRATION", "Calibration Required"),
}
