package com.mivenex.technician

import android.app.Application
import com.mivenex.technician.upload.UploadManager

/**
 * Process-level initialization: brings up the dependency container and
 * makes sure the upload manager is running.
 */
class TechApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Graph is initialized first, so its token store and database exist before UploadManager
        // starts.
        Graph.init(this)
        UploadManager.ensureRunning()
    }
}
