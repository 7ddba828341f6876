package com.mivenex.technician.ui.i18n

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * Tiny runtime language toggle (English / Spanish) — no translation library, no
 * resources. A Compose state so switching recomposes the whole app; persisted in
 * SharedPreferences so the choice survives restarts. "t(en,es)" handles one-off
 * inline strings, and [Str] collects larger screens' copy.
 */
object I18n {
    const val EN = "en"
    const val ES = "es"

    private const val PREFS_NAME = "tech_app_prefs"
    private const val KEY_LANG = "app_lang"

    /**
     * Compose state: reading lang during composition makes that composable recompose on a language
     * switch.
     */
    private val langState = mutableStateOf(EN)

    val lang: String get() = langState.value

    fun init(context: Context) {
        // The stored value is used unchecked; t() renders English for anything but ES.
        langState.value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANG, EN) ?: EN
    }

    fun setLang(context: Context, value: String) {
        langState.value = if (value == ES) ES else EN
        // apply() writes to disk asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, langState.value).apply()
    }
}
