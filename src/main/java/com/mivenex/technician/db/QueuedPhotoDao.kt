/*
 * Reads and changes the photo upload queue table. nextPending hands out the oldest PENDING row,
 * one at a time. updateStatus records progress, and the count queries return Flows that re-emit
 * whenever the table changes.
 */
package com.mivenex.technician.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueuedPhotoDao {

    @Query("SELECT * FROM queued_photo ORDER BY createdAt DESC")
    fun queueFlow(): Flow<List<QueuedPhoto>>

    /**
     * With REPLACE, inserting an id that already exists overwrites that row, including its status
     * and attempts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(photo: QueuedPhoto)

    @Query("DELETE FROM queued_photo WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE queued_photo SET status = :status, attempts = :attempts WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, attempts: Int)

    @Query("SELECT * FROM queued_photo WHERE status = 'PENDING' ORDER BY createdAt ASC LIMIT 1")
    suspend fun nextPending(): QueuedPhoto?

    @Query("SELECT COUNT(*) FROM queued_photo WHERE status = 'PENDING'")
    fun pendingCountFlow(): Flow<Int>

    /**
     * Sets rows left in UPLOADING back to PENDING so nextPending can pick them again; attempts
     * keep their value.
     */
    @Query("UPDATE queued_photo SET status = 'PENDING' WHERE status = 'UPLOADING'")
    suspend fun resetStuckUploads()

    /**
     * Unlike resetStuckUploads, this also sets attempts back to 0.
     */
    @Query("UPDATE queued_photo SET status = 'PENDING', attempts = 0 WHERE status = 'FAILED'")
    suspend fun retryFailed()

    /** Number of uploaded photos of the given kind for a phase. */
    @Query("SELECT COUNT(*) FROM queued_photo WHERE phaseId = :phaseId AND kind = :kind AND status = 'UPLOADED'")
    fun uploadedCountFlow(phaseId: String, kind: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM queued_photo WHERE phaseId = :phaseId AND status = 'PENDING'")
    fun pendingForPhaseFlow(phaseId: String): Flow<Int>
}
