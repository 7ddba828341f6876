package com.mivenex.technician.ui.i18n

/** Inline one-off strings: returns the Spanish text when the app language is Spanish, else the English. */
internal fun t(en: String, es: String): String = if (I18n.lang == I18n.ES) es else en
