/*
 * Keeps the login session in EncryptedSharedPreferences, with preference keys encrypted by
 * AES256-SIV and values by AES256-GCM under an AES256-GCM master key. saveSession writes a whole
 * LoginResponse in one edit, updateTokens rewrites only the token pair, setMustChangePassword
 * changes only the flag, and clear wipes everything. The getters read the preferences on every
 * access rather than caching values.
 */
package com.mivenex.technician.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.mivenex.technician.api.TechApi

/**
 * Encrypted persistence for the session tokens and technician profile.
 */
class TokenStore(context: Context) {

    private val prefs: SharedPreferences

    init {
        val app = context.applicationContext
        val masterKey = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            app,
            "tech_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    val token: String? get() = prefs.getString(KEY_TOKEN, null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH, null)
    /**
     * Missing profile strings fall back to an empty string, and the ?: "" also covers a stored
     * null, so these getters never return null.
     */
    val employeeId: String get() = prefs.getString(KEY_EMPLOYEE_ID, "") ?: ""
    val shopId: String get() = prefs.getString(KEY_SHOP_ID, "") ?: ""
    val role: String get() = prefs.getString(KEY_ROLE, "") ?: ""
    val firstName: String get() = prefs.getString(KEY_FIRST_NAME, "") ?: ""
    val lastName: String get() = prefs.getString(KEY_LAST_NAME, "") ?: ""
    val mustChangePassword: Boolean get() = prefs.getBoolean(KEY_MUST_CHANGE, false)

    /**
     * For example, firstName "Sam" and an empty lastName give "Sam " and then "Sam" after trim;
     * with both empty the result is "".
     */
    val displayName: String get() = "$firstName $lastName".trim()

    /**
     * Only the access token is checked; neither the refresh token nor the profile fields affect
     * this.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    fun saveSession(login: TechApi.LoginResponse) {
        // All eight values go into a single editor, and apply() writes them asynchronously.
        prefs.edit()
            .putString(KEY_TOKEN, login.token)
            .putString(KEY_REFRESH, login.refreshToken)
            .putString(KEY_EMPLOYEE_ID, login.employeeId)
            .putString(KEY_SHOP_ID, login.shopId)
            .putString(KEY_ROLE, login.role)
            .putString(KEY_FIRST_NAME, login.firstName)
            .putString(KEY_LAST_NAME, login.lastName)
            .putBoolean(KEY_MUST_CHANGE, login.mustChangePassword)
            .apply()
    }

    /** Persist only rotated tokens. */
    fun updateTokens(token: String, refresh: String) {
        // The profile fields and mustChangePassword keep their stored values.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_REFRESH, refresh)
            .apply()
    }

    fun setMustChangePassword(value: Boolean) {
        prefs.edit().putBoolean(KEY_MUST_CHANGE, value).apply()
    }

    fun clear() {
        // Removes every key, tokens included, so isLoggedIn becomes false afterwards.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_REFRESH = "refreshToken"
        private const val KEY_EMPLOYEE_ID = "employeeId"
        private const val KEY_SHOP_ID = "shopId"
        private const val KEY_ROLE = "role"
        private const val KEY_FIRST_NAME = "firstName"
        private const val KEY_LAST_NAME = "lastName"
        private const val KEY_MUST_CHANGE = "mustChangePassword"
    }
}
