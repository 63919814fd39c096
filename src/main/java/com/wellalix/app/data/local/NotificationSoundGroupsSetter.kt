/*
 * Writes the group sound flag into mutable DataStore preferences.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNotificationSoundGroups(value: Boolean) {
    this[AppPreferences.NOTIF_SOUND_GROUPS] = value
}
