package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacySearchLevel(level: Int) {
    // Clamps to 0..2, so 7 is stored as 2 and the flag becomes false.
    val coerced = level.coerceIn(0, 2)
    this[AppPreferences.PRIVACY_SEARCH_LEVEL] = coerced
    // Keep the boolean flag in sync with the level
    this[AppPreferences.PRIVACY_SEARCH] = coerced < 2
}
