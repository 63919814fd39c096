package com.wellalix.app.data.local

/**
 * The app's language preference. [code] is what AppPreferences stores under LANGUAGE; SYSTEM follows
 * the device locale (ui/i18n/l10nFor).
 */
enum class AppLanguage(val code: String, val displayName: String) {
    SYSTEM("system", "System"),
    RU("ru", "Русский"),
    EN("en", "English");

    companion object {
        /** A missing or unknown stored code falls back to SYSTEM. */
        fun fromCode(code: String?): AppLanguage = entries.firstOrNull { it.code == code } ?: SYSTEM
    }
}
