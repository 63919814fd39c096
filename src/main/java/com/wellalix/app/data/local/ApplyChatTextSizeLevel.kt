/*
 * Saves a text size level and rewrites the stored scale derived from it, so both keys agree.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * The level itself is written as given, with no range check.
 */
internal fun applyChatTextSizeLevel(preferences: MutablePreferences, lv: Int) {
    preferences[AppPreferences.CHAT_TEXT_SIZE] = lv
    val scale = ChatAppearancePrefs.scaleFromLevel(lv)
    preferences[AppPreferences.CHAT_TEXT_SCALE] = scale
}
