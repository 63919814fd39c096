/*
 * Saves a raw text scale and keeps the stored size level in step by deriving it from that scale.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyChatTextScale(preferences: MutablePreferences, s: Float) {
    preferences[AppPreferences.CHAT_TEXT_SCALE] = s
    preferences[AppPreferences.CHAT_TEXT_SIZE] = ChatAppearancePrefs.levelFromScale(s)
}
