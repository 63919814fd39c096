/*
 * Stores the messages privacy level clamped to 0..2, so 5 becomes 2.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyMessagesLevel(level: Int) {
    this[AppPreferences.PRIVACY_MESSAGES_LEVEL] = level.coerceIn(0, 2)
}
