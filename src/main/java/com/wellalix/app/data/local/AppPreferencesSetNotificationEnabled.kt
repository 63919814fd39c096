/*
 * Stores the overall notifications on/off flag under NOTIF_ENABLED.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNotificationEnabled(value: Boolean) {
    this[AppPreferences.NOTIF_ENABLED] = value
}
