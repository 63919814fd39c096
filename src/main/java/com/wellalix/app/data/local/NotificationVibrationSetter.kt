package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Keeps the general and the message vibration flags in sync.
internal fun MutablePreferences.setNotificationVibration(value: Boolean) {
    this[AppPreferences.NOTIF_VIBRATION] = value
    // Writing only one key would let the two flags disagree on the next read.
    this[AppPreferences.NOTIF_VIBRATION_MESSAGES] = value
}
