/*
 * Room row for one photo file queued for upload under a phase, with its kind, status and attempt
 * count.
 */
package com.mivenex.technician.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "queued_photo")
data class QueuedPhoto(
    @PrimaryKey val id: String,
    val phaseId: String,
    val kind: String,
    val filePath: String,
    val status: String,
    val createdAt: Long,
    val attempts: Int
) {
    /**
     * The Dao's queries match these exact strings as SQL literals.
     */
    companion object {
        const val STATUS_PENDING = "PENDING"
        const val STATUS_UPLOADING = "UPLOADING"
        const val STATUS_FAILED = "FAILED"
        const val STATUS_UPLOADED = "UPLOADED"
    }
}
