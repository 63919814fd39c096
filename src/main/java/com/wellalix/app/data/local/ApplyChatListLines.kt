/*
 * Writes the chat list line count clamped to 2 or 3, so a request of 5 is stored as 3.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyChatListLines(preferences: MutablePreferences, lines: Int) {
    preferences[AppPreferences.CHAT_LIST_LINES] = lines.coerceIn(2, 3)
}
