/*
 * Stores the wallpaper colour as a packed ARGB integer, written as given.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyChatWallpaperColor(preferences: MutablePreferences, argb: Int) {
    preferences[AppPreferences.CHAT_WALLPAPER_COLOR] = argb
}
