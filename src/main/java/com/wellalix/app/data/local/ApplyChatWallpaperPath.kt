/*
 * Stores the wallpaper path string exactly as passed, without checking that it exists.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyChatWallpaperPath(preferences: MutablePreferences, path: String) {
    preferences[AppPreferences.CHAT_WALLPAPER_PATH] = path
}
