/*
 * Stores the wallpaper mode clamped into 0 to 2, so 7 is stored as 2.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyChatWallpaperMode(preferences: MutablePreferences, mode: Int) {
    preferences[AppPreferences.CHAT_WALLPAPER_MODE] = mode.coerceIn(0, 2)
}
