package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyOnlineLevel(level: Int) {
    // Clamps to 0..2, so -3 is stored as 0 and the flag stays true.
    val coerced = level.coerceIn(0, 2)
    this[AppPreferences.PRIVACY_ONLINE_LEVEL] = coerced
    // Keep the boolean flag in sync with the level
    this[AppPreferences.PRIVACY_ONLINE] = coerced < 2
}
