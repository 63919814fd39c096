package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyLastSeenLevel(level: Int) {
    // Out-of-range levels are clamped, so 5 is stored as 2.
    val coerced = level.coerceIn(0, 2)
    this[AppPreferences.PRIVACY_LAST_SEEN_LEVEL] = coerced
    // Keep the boolean flag in sync with the level
    this[AppPreferences.PRIVACY_LAST_SEEN] = coerced < 2
}
