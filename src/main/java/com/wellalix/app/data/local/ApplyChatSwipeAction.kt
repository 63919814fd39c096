/*
 * Stores the chat swipe action code clamped into 0 to 3, so -1 becomes 0.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyChatSwipeAction(preferences: MutablePreferences, action: Int) {
    preferences[AppPreferences.CHAT_SWIPE_ACTION] = action.coerceIn(0, 3)
}
