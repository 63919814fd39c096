/*
 * Stores whether notifications are mentions only, under NOTIF_MENTIONS_ONLY.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNotificationMentionsOnly(value: Boolean) {
    this[AppPreferences.NOTIF_MENTIONS_ONLY] = value
}
