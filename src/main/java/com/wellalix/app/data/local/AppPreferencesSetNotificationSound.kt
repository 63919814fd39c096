/*
 * Writes one value to the general, message and group sound keys together, leaving
 * NOTIF_SOUND_CALLS unchanged.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNotificationSound(value: Boolean) {
    this[AppPreferences.NOTIF_SOUND] = value
    this[AppPreferences.NOTIF_SOUND_MESSAGES] = value
    this[AppPreferences.NOTIF_SOUND_GROUPS] = value
}
