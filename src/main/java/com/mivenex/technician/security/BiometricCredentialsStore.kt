/*
 * Keeps one user id and password pair in an EncryptedSharedPreferences file and reads it back for
 * fingerprint sign-in. save writes both keys in one edit, and load hands back a pair only when
 * both values are present and non-blank.
 */
package com.mivenex.technician.security

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The credentials of the last password sign-in, kept encrypted for fingerprint unlock. Its own
 * file, so a sign-out (TokenStore.clear) leaves it in place.
 */
object BiometricCredentialsStore {
    data class Credentials(val userId: String, val password: String)

    private const val KEY_USER = "userId"
    private const val KEY_PASSWORD = "password"

    /**
     * Opened anew on every save and load, with its master key built from the application context;
     * nothing is cached in this object.
     */
    private fun prefs(ctx: Context) = EncryptedSharedPreferences.create(
        ctx.applicationContext,
        "tech_biometric_prefs",
        MasterKey.Builder(ctx.applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun save(ctx: Context, userId: String, password: String) {
        prefs(ctx).edit().putString(KEY_USER, userId).putString(KEY_PASSWORD, password).apply()
    }

    fun load(ctx: Context): Credentials? {
        val p = prefs(ctx)
        val user = p.getString(KEY_USER, null)
        val password = p.getString(KEY_PASSWORD, null)
        // Example: a stored user id with a blank password yields null, so sign-in never receives a
        // half-empty pair.
        return if (user.isNullOrBlank() || password.isNullOrBlank()) null else Credentials(user, password)
    }
}
