/*
 * Stores the boolean under the NOTIF_GROUPS preference key.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNotificationGroups(value: Boolean) {
    this[AppPreferences.NOTIF_GROUPS] = value
}
