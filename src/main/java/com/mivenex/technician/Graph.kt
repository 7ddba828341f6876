package com.mivenex.technician

import android.content.Context
import androidx.room.Room
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.auth.TokenStore
import com.mivenex.technician.data.TechRepository
import com.mivenex.technician.db.TechDatabase

/** Tiny service locator for Application singletons. */
object Graph {
    /**
     * Reading these before init throws UninitializedPropertyAccessException.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var db: TechDatabase
        private set

    val repository: TechRepository = TechRepository()

    /**
     * A second init call returns early, so the first context wins.
     */
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        val app = context.applicationContext
        tokenStore = TokenStore(app)
        // With no migration path, a schema version change deletes and recreates this file,
        // dropping any queued rows.
        db = Room.databaseBuilder(app, TechDatabase::class.java, "tech_upload_queue.db")
            .fallbackToDestructiveMigration()
            .build()

        // Restore the stored token pair into the API client, if both are present.
        val access = tokenStore.token
        val refresh = tokenStore.refreshToken
        // A lone access or refresh token is not restored.
        if (!access.isNullOrBlank() && !refresh.isNullOrBlank()) {
            TechApi.setTokens(access, refresh)
        }
        // Persist tokens rotated by TechApi back into the encrypted store.
        TechApi.setOnTokensRefreshed { newAccess, newRefresh ->
            tokenStore.updateTokens(newAccess, newRefresh)
        }
    }
}
