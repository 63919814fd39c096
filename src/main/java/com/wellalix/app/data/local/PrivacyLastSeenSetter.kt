/*
 * Writes the last-seen privacy flag into mutable DataStore preferences.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyLastSeen(value: Boolean) {
    this[AppPreferences.PRIVACY_LAST_SEEN] = value
}
