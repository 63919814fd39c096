/*
 * Writes only the call vibration flag into mutable DataStore preferences.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNotificationVibrationCalls(value: Boolean) {
    this[AppPreferences.NOTIF_VIBRATION_CALLS] = value
}
