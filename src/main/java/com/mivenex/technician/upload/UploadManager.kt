/*
 * A single process-wide coroutine on the IO dispatcher keeps taking the next pending queued photo
 * from the local database and uploads it through the repository. ensureRunning starts the loop
 * only when no live worker exists. runLoop first clears stuck uploads, then polls, waiting while
 * logged out or when the queue is empty. processOne moves each row through UPLOADING to UPLOADED,
 * PENDING or FAILED, deletes the local file on success and drops rows whose file is gone.
 */
package com.mivenex.technician.upload

import android.util.Log
import com.mivenex.technician.Graph
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.db.QueuedPhoto
import com.mivenex.technician.util.ImageUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

/**
 * Single long-lived background loop that drains the local photo queue.
 */
object UploadManager {

    private const val TAG = "UploadManager"
    /**
     * A failed row starts with attempts 5, becomes 6 here, meets this limit and is marked FAILED.
     */
    private const val MAX_ATTEMPTS = 6

    /**
     * With a SupervisorJob, a failed worker does not cancel the scope, so ensureRunning can launch
     * into it again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var workerJob: Job? = null

    /**
     * Synchronized so two concurrent callers cannot both find no active job and start two loops; a
     * finished or cancelled job gets replaced.
     */
    @Synchronized
    fun ensureRunning() {
        if (workerJob?.isActive == true) return
        workerJob = scope.launch {
            runLoop()
        }
    }

    private suspend fun runLoop() {
        val dao = Graph.db.queuedPhotoDao()
        // Recover anything stuck in UPLOADING.
        dao.resetStuckUploads()

        while (coroutineContext.isActive) {
            if (!Graph.tokenStore.isLoggedIn) {
                delay(5_000)
                continue
            }
            val next = dao.nextPending()
            if (next == null) {
                delay(3_000)
                continue
            }
            processOne(next)
        }
    }

    private suspend fun processOne(photo: QueuedPhoto) {
        val dao = Graph.db.queuedPhotoDao()
        // The row is marked before any work, so if the process dies mid-upload the row stays
        // UPLOADING until the next loop start resets it.
        dao.updateStatus(photo.id, "UPLOADING", photo.attempts)
        val file = File(photo.filePath)
        if (!file.exists()) {
            Log.w(TAG, "Queued file missing, dropping: ${photo.filePath}")
            dao.delete(photo.id)
            return
        }
        try {
            val dataUri = ImageUtil.fileToDataUri(file)
            Graph.repository.uploadPhotos(
                photo.phaseId,
                photo.kind,
                listOf(dataUri),
                Graph.tokenStore.employeeId,
                Graph.tokenStore.displayName
            )
            dao.updateStatus(photo.id, "UPLOADED", photo.attempts)
            file.delete()
            Log.d(TAG, "Uploaded photo ${photo.id} for phase ${photo.phaseId} (${photo.kind})")
        } catch (e: TechApi.UnauthorizedException) {
            // Leave pending; it is retried once the user logs in again.
            Log.w(TAG, "Unauthorized during upload; will retry after re-login")
            // Attempts are left unchanged, so authorization failures never move a photo toward
            // FAILED.
            dao.updateStatus(photo.id, "PENDING", photo.attempts)
            delay(10_000)
        } catch (e: Exception) {
            // With a wait of 2 seconds per attempt, attempt 4 waits 8 seconds. Since MAX_ATTEMPTS
            // is 6, the longest wait is 12 seconds.
            val attempts = photo.attempts + 1
            val newStatus = if (attempts >= MAX_ATTEMPTS) "FAILED" else "PENDING"
            Log.w(TAG, "Upload failed (attempt $attempts): ${e.message}")
            dao.updateStatus(photo.id, newStatus, attempts)
            // Linear backoff, capped at 30 seconds.
            delay(minOf(30_000L, 2_000L * attempts))
        }
    }
}
