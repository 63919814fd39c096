package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyPhoneLevel(level: Int) {
    // Clamps to 0..2; unlike the other levels, level 1 also clears the flag.
    val coerced = level.coerceIn(0, 2)
    this[AppPreferences.PRIVACY_PHONE_LEVEL] = coerced
    // The boolean flag is only set for level 0
    this[AppPreferences.PRIVACY_PHONE] = coerced == 0
}
