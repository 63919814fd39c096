/*
 * Sets the call sound flag alone, without touching the other sound keys.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNotificationSoundCalls(value: Boolean) {
    this[AppPreferences.NOTIF_SOUND_CALLS] = value
}
