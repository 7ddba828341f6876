/*
 * Room database holding only the queued_photo table. It is version 1, has no schema export, and is
 * reached through queuedPhotoDao.
 */
package com.mivenex.technician.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [QueuedPhoto::class], version = 1, exportSchema = false)
abstract class TechDatabase : RoomDatabase() {
    abstract fun queuedPhotoDao(): QueuedPhotoDao
}
