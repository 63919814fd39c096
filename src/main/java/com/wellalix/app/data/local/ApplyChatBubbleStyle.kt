/*
 * Stores the given bubble style id in the preferences exactly as passed, with no validation.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyChatBubbleStyle(preferences: MutablePreferences, id: String) {
    preferences[AppPreferences.CHAT_BUBBLE_STYLE] = id
}
