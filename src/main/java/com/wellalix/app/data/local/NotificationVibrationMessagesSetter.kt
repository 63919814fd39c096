package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Keeps the message and the general vibration flags in sync.
internal fun MutablePreferences.setNotificationVibrationMessages(value: Boolean) {
    // Writes the same two keys as setNotificationVibration, only in the other order.
    this[AppPreferences.NOTIF_VIBRATION_MESSAGES] = value
    this[AppPreferences.NOTIF_VIBRATION] = value
}
