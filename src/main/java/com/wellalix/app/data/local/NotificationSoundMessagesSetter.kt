/*
 * Writes the message sound flag into mutable DataStore preferences.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNotificationSoundMessages(value: Boolean) {
    this[AppPreferences.NOTIF_SOUND_MESSAGES] = value
}
